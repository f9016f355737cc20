/*
 * Command-line tool that reads a picture file and writes a copy scaled to fit a width-by-height
 * box through PictureUtil. It checks the two sizes first, then prints the detected format and
 * rejects unreadable input, each check reading its own newly opened stream, before it loads the
 * whole file and writes the result.
 */
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Locale;

import util.NumberUtil;
import util.PictureUtil;

/**
 * Writes a copy of a picture resized to fit width x height, keeping its aspect ratio.
 * Run after a build: java -cp target/classes example/Thumbnail.java in.png out.jpg 200 200
 */
public class Thumbnail {

    public static void main(String[] args) throws Exception {
        // With any count other than four arguments, both sizes stay 0, so the check below prints
        // the usage line before any argument is read.
        int width = args.length == 4 ? NumberUtil.parseInt(args[2]) : 0;
        int height = args.length == 4 ? NumberUtil.parseInt(args[3]) : 0;
        if (width < 1 || height < 1) {
            System.err.println("usage: Thumbnail <input> <output.jpg|png|gif> <width> <height>");
            System.exit(1);
        }
        File input = new File(args[0]);
        try (InputStream in = new FileInputStream(input)) {
            System.out.println("format: " + PictureUtil.getDefaultFileSuffix(in));
        }
        try (InputStream in = new FileInputStream(input)) {
            if (!PictureUtil.checkReadableContentType(in)) {
                System.err.println(input + " is not a picture that can be read");
                System.exit(1);
            }
        }
        BufferedImage image = PictureUtil.convertFileToBufferedImage(input);
        String output = args[1];
        // lastIndexOf gives -1 when the name has no dot, so the whole name is used; "out.jpg"
        // gives "JPG", and a suffix that names no SupportedImageType constant makes valueOf throw.
        String suffix = output.substring(output.lastIndexOf('.') + 1).toUpperCase(Locale.US);
        PictureUtil.createResizedImage(image, new File(output),
                PictureUtil.SupportedImageType.valueOf(suffix), width, height);
        System.out.println("read " + image.getWidth() + "x" + image.getHeight());
    }
}
