/*
 * Checks NumberUtil's lenient parsers and its integer test. Surrounding spaces are trimmed, and
 * bad, empty, null or out-of-range text gives a fallback: 0 for the primitive forms called without
 * a default, the given default otherwise, and null for the Long and Integer object forms.
 * parseDoubleObj differs and falls back to 0.0. isInteger accepts only plain decimal integers
 * written without a sign or leading zeros.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NumberUtilTest {

    @Test
    public void parsesIntegerTextOrGivesTheDefault() {
        assertEquals(42L, NumberUtil.parseLong(" 42 "));
        assertEquals(-7, NumberUtil.parseInt("-7"));
        assertEquals(Long.valueOf(12), NumberUtil.parseLongObj("12"));
        assertEquals(Integer.valueOf(12), NumberUtil.parseInteger(" 12"));

        // Text that is not a number falls back to 0 rather than throwing.
        assertEquals(0L, NumberUtil.parseLong("abc"));
        assertEquals(5L, NumberUtil.parseLong("", 5));
        assertEquals(9, NumberUtil.parseInt(null, 9));
        assertNull(NumberUtil.parseLongObj("1.5"));
        assertNull(NumberUtil.parseInteger(null));

        // 3000000000 is above the int maximum of 2147483647 but fits a long, so only the int and
        // Integer parsers fall back here.
        assertEquals(3000000000L, NumberUtil.parseLong("3000000000"));
        assertEquals(-1, NumberUtil.parseInt("3000000000", -1));
        assertNull(NumberUtil.parseInteger("3000000000"));
    }

    @Test
    public void parsesDecimalTextOrGivesTheDefault() {
        assertEquals(1.5, NumberUtil.parseDouble(" 1.5 "), 0);
        assertEquals(2.5f, NumberUtil.parseFloat("2.5"), 0);
        assertEquals(Double.valueOf(-3.25), NumberUtil.parseDoubleObj("-3.25"));

        assertEquals(0, NumberUtil.parseDouble("x"), 0);
        assertEquals(4f, NumberUtil.parseFloat("", 4f), 0);
        // Unlike parseLongObj and parseInteger, bad text gives 0.0 here instead of null.
        assertEquals(Double.valueOf(0), NumberUtil.parseDoubleObj("x"));
    }

    @Test
    public void isIntegerAcceptsOnlyPlainDecimalIntegers() {
        for (String text : new String[] { "0", "-12", " 305 " }) {
            assertTrue(text, NumberUtil.isInteger(text));
        }
        // A zero with a minus sign, leading zeros, a plus sign, a lone minus, a decimal, trailing
        // letters, a blank string and null are all refused.
        for (String text : new String[] { "-0", "007", "+5", "-", "1.5", "1a", " ", null }) {
            assertFalse(text, NumberUtil.isInteger(text));
        }
    }
}
