/*
 * Tests PictureUtil on small synthetic pictures instead of fixture files. Flat-colour images are
 * encoded with ImageIO, then passed back through PictureUtil's format detection, readers and
 * resize writers, and each result is judged by its size and by the colour of its centre pixel. The
 * adobeJpeg helper writes JPEGs with chosen raw samples and an Adobe transform code, so each
 * colour-conversion path of the JPEG reader is reached. The TemporaryFolder rule gives each test
 * its own directory and deletes it afterwards.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import util.PictureUtil.SupportedImageType;

public class PictureUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A 40x30 opaque picture in one colour. */
    private static BufferedImage picture(Color colour) {
        // TYPE_INT_RGB has no alpha channel, so every pixel is opaque.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 40; x++) {
                image.setRGB(x, y, colour.getRGB());
            }
        }
        return image;
    }

    private static byte[] bytes(BufferedImage image, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    private static BufferedImage read(byte[] data) throws IOException {
        return PictureUtil.convertStreamToBufferedImage(new ByteArrayInputStream(data));
    }

    private static String suffix(byte[] data) throws IOException {
        return PictureUtil.getDefaultFileSuffix(new ByteArrayInputStream(data));
    }

    private static void assertSize(int width, int height, BufferedImage image) {
        // Comparing one "WxH" string makes a failure report both dimensions at once.
        assertEquals(width + "x" + height, image.getWidth() + "x" + image.getHeight());
    }

    private static void assertColour(int r, int g, int b, BufferedImage image) {
        // Only the centre pixel is read, for example (20,15) in a 40x30 picture. The tolerance of
        // 3 per channel absorbs the rounding of lossy JPEG output.
        Color c = new Color(image.getRGB(image.getWidth() / 2, image.getHeight() / 2));
        String message = "expected " + r + "," + g + "," + b + " but was " + c;
        assertTrue(message, Math.abs(c.getRed() - r) <= 3 && Math.abs(c.getGreen() - g) <= 3
                && Math.abs(c.getBlue() - b) <= 3);
    }

    /** A 16x16 JPEG of the raw samples given, one band each, with an Adobe APP14 transform. */
    private static byte[] adobeJpeg(int transform, int... samples) throws IOException {
        // A banded raster holds one plane per sample, and every pixel of a plane gets the same
        // value, so the whole picture is one flat colour.
        WritableRaster raster = Raster.createBandedRaster(DataBuffer.TYPE_BYTE, 16, 16, samples.length, null);
        for (int band = 0; band < samples.length; band++) {
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) {
                    raster.setSample(x, y, band, samples[band]);
                }
            }
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        int[] offsets = new int[samples.length];
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = i;
        }
        // One sample is described as gray and three or four as sRGB. Four samples set the alpha
        // flag, so the default metadata declares four components.
        ColorSpace space = ColorSpace.getInstance(samples.length == 1 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB);
        IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createInterleaved(
                space, offsets, DataBuffer.TYPE_BYTE, samples.length == 4, false), param);
        String format = metadata.getNativeMetadataFormatName();
        IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
        // Emptying JPEGvariety drops the JFIF marker node, so the Adobe marker added below decides
        // how the reader interprets the components.
        IIOMetadataNode variety = (IIOMetadataNode) root.getElementsByTagName("JPEGvariety").item(0);
        while (variety.hasChildNodes()) {
            variety.removeChild(variety.getFirstChild());
        }
        IIOMetadataNode adobe = new IIOMetadataNode("app14Adobe");
        // Adobe transform codes: 0 stores the components as they are (RGB or CMYK), 1 means YCbCr,
        // and 2 means YCCK.
        adobe.setAttribute("transform", String.valueOf(transform));
        root.getElementsByTagName("markerSequence").item(0).appendChild(adobe);
        metadata.setFromTree(format, root);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream output = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(output);
            // Writing a bare raster stores the samples as given, with no colour model to convert
            // from.
            writer.write(null, new IIOImage(raster, null, metadata), param);
        }
        writer.dispose();
        return out.toByteArray();
    }

    @Test
    public void detectsTheFormatOfAStream() throws IOException {
        BufferedImage image = picture(Color.RED);
        // JPEG input is reported with the suffix "jpg", not "jpeg".
        assertEquals("jpg", suffix(bytes(image, "jpg")));
        assertEquals("png", suffix(bytes(image, "png")));
        assertEquals("gif", suffix(bytes(image, "gif")));
        byte[] text = "not a picture".getBytes("US-ASCII");
        // Bytes that no reader recognises give null instead of an exception.
        assertNull(suffix(text));

        assertTrue(PictureUtil.checkReadableContentType(new ByteArrayInputStream(bytes(image, "png"))));
        assertFalse(PictureUtil.checkReadableContentType(new ByteArrayInputStream(text)));
    }

    @Test
    public void readsPicturesAsRgb() throws IOException {
        BufferedImage image = picture(new Color(200, 40, 90));
        for (String format : new String[] { "png", "jpg" }) {
            BufferedImage result = read(bytes(image, format));
            // Every source format comes back as TYPE_INT_RGB, whatever its colour type in the
            // file.
            assertEquals(BufferedImage.TYPE_INT_RGB, result.getType());
            assertSize(40, 30, result);
            assertColour(200, 40, 90, result);
        }
        // Unreadable input gives null rather than throwing.
        assertNull(read("not a picture".getBytes("US-ASCII")));
    }

    /**
     * Each call reads one flat-colour JPEG back and checks the centre colour. For YCbCr
     * 100,128,200 the result is R = 100 + 1.402 × 72 ≈ 201, G = 100 − 0.714 × 72 ≈ 49, and B =
     * 100, because Cb 128 is neutral.
     */
    @Test
    public void convertsEachJpegColourKind() throws IOException {
        // YCCK: inverted samples, K taken as 220 - K, then pulled toward 128 by 0.65
        assertColour(211, 211, 211, read(adobeJpeg(2, 0, 127, 127, 220)));
        // YCbCr
        assertColour(201, 49, 100, read(adobeJpeg(1, 100, 128, 200)));
        // CMYK, stored inverted: no ink, all ink, cyan alone
        assertColour(255, 255, 255, read(adobeJpeg(0, 255, 255, 255, 255)));
        // Stored samples are inverted ink, so all zeros mean full ink in every channel, which
        // gives black.
        assertColour(0, 0, 0, read(adobeJpeg(0, 0, 0, 0, 0)));
        // Only the first (cyan) sample is 0, meaning full cyan ink, which removes red and leaves
        // green and blue.
        assertColour(0, 255, 255, read(adobeJpeg(0, 0, 255, 255, 255)));
        // RGB and grayscale
        assertColour(10, 200, 30, read(adobeJpeg(0, 10, 200, 30)));
        // With transform 0, three samples are read as RGB and one as gray, so 77 comes back in all
        // three channels.
        assertColour(77, 77, 77, read(adobeJpeg(0, 77)));
    }

    @Test
    public void writesResizedPicturesKeepingTheAspectRatio() throws IOException {
        BufferedImage image = picture(Color.BLUE);
        // Each supported type is written, and the detected suffix must equal the type's name in
        // lower case.
        for (SupportedImageType type : SupportedImageType.values()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A 40x30 picture fitted into 80x80 is limited by width: the factor is 80 / 40 = 2,
            // giving 80x60.
            PictureUtil.createResizedImage(image, out, type, 80, 80);
            assertEquals(type.name().toLowerCase(Locale.US), suffix(out.toByteArray()));
            assertSize(80, 60, read(out.toByteArray()));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PictureUtil.createResizedJPGImage(image, out, 80, 80);
        assertEquals("jpg", suffix(out.toByteArray()));
        assertSize(80, 60, read(out.toByteArray()));

        // The last flush fails on close, as on a full disk: the caller must see it.
        try {
            // Only close throws here, so the expected exception shows that the method closes the
            // stream it is given and passes the failure on.
            PictureUtil.createResizedJPGImage(image, new ByteArrayOutputStream() {
                @Override
                public void close() throws IOException {
                    throw new IOException("No space left on device");
                }
            }, 80, 80);
            fail("a failed close was reported as success");
        } catch (IOException expected) {
        }
    }

    @Test
    public void writesFixedSizePicturesOverWhite() throws IOException {
        // A new ARGB image starts with all pixels zero, which is fully transparent.
        BufferedImage transparent = new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PictureUtil.createFixsizeImage(transparent, out, SupportedImageType.PNG, 40, 30);
        BufferedImage same = read(out.toByteArray());
        assertSize(40, 30, same);
        // White shows that transparent pixels were painted over white rather than left black.
        assertColour(255, 255, 255, same);

        out = new ByteArrayOutputStream();
        // The output takes the exact 50x50 box size even though its ratio differs from 40x30.
        PictureUtil.createFixsizeJPGImage(transparent, out, 50, 50);
        BufferedImage other = read(out.toByteArray());
        assertSize(50, 50, other);
        assertColour(255, 255, 255, other);
    }

    @Test
    public void scalesDownOnlyWhenTooLarge() throws IOException {
        BufferedImage image = picture(Color.GREEN);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 40x30 already fits inside 80x80, so it is written unchanged and never enlarged.
        PictureUtil.createScaleDownJPGImage(image, out, 80, 80);
        assertSize(40, 30, read(out.toByteArray()));

        out = new ByteArrayOutputStream();
        // The factors are 20 / 40 = 0.5 and 10 / 30 ≈ 0.333; the smaller one wins, giving a width
        // of 40 / 3 ≈ 13.3, which becomes 13, and a height of 10.
        PictureUtil.createScaleDownJPGImage(image, out, 20, 10);
        assertSize(13, 10, read(out.toByteArray()));
    }

    @Test
    public void resizesInMemory() {
        BufferedImage image = picture(Color.GREEN);
        assertSize(40, 30, PictureUtil.createScaleDownImage(image, 80, 80));
        // Unlike the scale-down variant, this method enlarges a small picture to fill the box.
        assertSize(80, 60, PictureUtil.createResizeImage(image, 80, 80));
        // The factor is 0.1, so the height would be 0.4 pixel; it comes out as 1, and a very flat
        // picture does not collapse to zero height.
        assertSize(100, 1, PictureUtil.createResizeImage(new BufferedImage(1000, 4, BufferedImage.TYPE_INT_RGB), 100, 100));
    }

    @Test
    public void writesToAFile() throws IOException {
        File target = new File(folder.getRoot(), "out.gif");
        PictureUtil.createResizedImage(picture(Color.RED), target, SupportedImageType.GIF, 20, 20);
        BufferedImage result = PictureUtil.convertFileToBufferedImage(target);
        // 40x30 fitted into 20x20 gives a factor of 0.5, so the file holds a 20x15 picture.
        assertSize(20, 15, result);
        assertColour(255, 0, 0, result);
    }
}
