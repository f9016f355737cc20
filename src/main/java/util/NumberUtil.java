/*
 * Converts text to numbers, returning a caller-supplied or built-in default instead of throwing.
 * The integer parsers first screen input with isInteger. That check trims the text and rejects
 * leading zeros, plus signs and any other stray characters, and the parsers then parse the trimmed
 * text. The floating-point parsers pass the untouched text straight to the JDK parser.
 */
package util;

public class NumberUtil {
	private NumberUtil() {}
	
	
	public static Long parseLongObj(String target) {
		return parseLongObj(target, null);
	}
	
	public static Long parseLongObj(String target, Long defValue) {
		if(isInteger(target)) {
			try {
				// isInteger accepts digit strings of any length, so an out-of-range value such as
				// "9223372036854775808" still reaches here, and the catch turns that overflow into
				// defValue.
				return Long.valueOf(target.trim());
			} catch (NumberFormatException e) {}
		}
		return defValue;
	}
	
	public static long parseLong(String target) {
		return parseLong(target, 0);
	}
	
	public static long parseLong(String target, long defValue) {
		if(isInteger(target)) {
			try {
				return Long.parseLong(target.trim());
			} catch (NumberFormatException e) {}
		}
		return defValue;
	}
	
	
	public static Integer parseInteger(String target) {
		return parseInteger(target, null);
	}
	
	public static Integer parseInteger(String target, Integer defValue) {
		if(isInteger(target)) {
			try {
				// "2147483648" passes the screen but overflows int, so it lands in the catch and
				// yields defValue.
				return Integer.valueOf(target.trim());
			} catch (NumberFormatException e) {}
		}
		return defValue;
	}
	
	public static int parseInt(String target) {
		return parseInt(target, 0);
	}
	
	public static int parseInt(String target, int defValue) {
		if(isInteger(target)) {
			try {
				return Integer.parseInt(target.trim());
			} catch (NumberFormatException e) {}
		}
		return defValue;
	}
	
	
	public static double parseDouble(String target) {
		return parseDouble(target, 0);
	}
	
	public static double parseDouble(String target, double defValue) {
		try {
			return Double.parseDouble(target);
		} catch (NumberFormatException e) {
			
		}
		return defValue;
	}
	
	public static float parseFloat(String target) {
		return parseFloat(target, 0f);
	}
	
	public static float parseFloat(String target, float defValue) {
		try {
			return Float.parseFloat(target);
		} catch(NumberFormatException e) {}
		return defValue;
	}
	
	public static Double parseDoubleObj(String target) {
		// Unlike the integer object parsers, the one-argument form defaults to 0.0 rather than
		// null.
		return parseDoubleObj(target, 0d);
	}
	
	public static Double parseDoubleObj(String target, Double defValue) {
		try {
			return Double.valueOf(target);
		} catch (NumberFormatException e) {
			
		}
		return defValue;
	}
	
	
	/**
	 * Checks whether the trimmed text is a plain decimal integer: an optional
	 * leading minus sign followed by digits without leading zeros, or a single "0".
	 */
	public static boolean isInteger(String target) {
		if(target == null) return false;
		target = target.trim();
		if(target.length() < 1) {
			return false;
		}
		int start = 0;
		// Afterwards start points just past the first digit, so the loop below checks only the
		// remaining characters.
		char c = target.charAt(start++);
		final int len = target.length();
		// "0" is the only text allowed to begin with zero; "-0" and "007" fail the first-digit
		// check below.
		if(c == '0' && len == 1) {
			return true;
		}
		if(c == '-') {
			if(len == 1) {
				return false;
			} else {
				c = target.charAt(start++);
			}
		}
		if(c > '9' || c < '1') {
			return false;
		}
		for(int i = start; i < len; ++i) {
			c = target.charAt(i);
			if(c > '9' || c < '0') {
				return false;
			}
		}
		return true;
	}
	
	
}
