/*
 * Decodes image streams into RGB BufferedImages and writes scaled copies as JPEG, PNG or GIF
 * through ImageIO. Reading runs from convertFileToBufferedImage through
 * convertStreamToBufferedImage into _readImageStream. For JPEG, _readImageStream takes the raw
 * raster and picks a ColorConverter from the Adobe APP14 transform and the component count, then
 * _convertRasterImage wraps the bytes in an sRGB image; other formats go through the reader's own
 * decoding. Each writing overload computes a target Dimension, using _resize for the
 * aspect-preserving ones, and hands it to _createImage, which redraws or steps the image through
 * _resizeImage and encodes it. A static initializer turns off ImageIO's disk cache for the whole
 * JVM when the class loads.
 */
package util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.color.CMMException;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.IIOException;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.w3c.dom.NodeList;

/**
 * 画像ユーティリティ
 */
public final class PictureUtil {

    /**
     * Not instantiable; every member is static.
     */
    private PictureUtil() {
    }

    /**
     * _createImage sends JPG to an explicit writer with a quality setting, and passes the constant
     * name of any other value to ImageIO.write as the format name, so renaming a constant changes
     * which writer is looked up.
     */
    public static enum SupportedImageType {
        JPG, PNG, GIF
    }

    /**
     * 入力ストリームから画像形式のバイナリ・ストリームか検知して、バイナリ解釈デフォルト形式のサフィックス(拡張子)を取得
     * 
     * <pre>
     * 例: 入力ストリームがJPEGバイナリの場合、"jpg"を取得する。
     * 尚、登録されたImageReaderに依存する。
     * 該当するサフィックスが複数ある場合は、最も短いものを返却する。
     * </pre>
     * 
     * @param in InputStream(マジックナンバーから形式が判断される)
     * @return デフォルトサフィックス(見つからない場合は null)
     * @throws IOException
     */
    public static String getDefaultFileSuffix(InputStream in) throws IOException {
        // Stays null unless some reader matches. It collects the shortest suffix across every
        // matching reader, not just the first one. Because the test is a strict '>', a tie keeps
        // the suffix found first; for a reader offering "jpg" and "jpeg", the result is "jpg".
        String suffix = null;
        // The probe pulls header bytes from 'in' through this cache stream, so those bytes are no
        // longer readable from 'in' itself; decoding the same data afterwards needs a fresh
        // stream.
        ImageInputStream input = ImageIO.createImageInputStream(in);
        Iterator<ImageReader> itr = ImageIO.getImageReaders(input);
        while (itr.hasNext()) {
            ImageReader reader = itr.next();
            final ImageReaderSpi readerSpi = reader.getOriginatingProvider();
            final String[] suffixes = readerSpi.getFileSuffixes();
            // 最短のサフィックスを取得
            for (int i = 0; i < suffixes.length; i++) {
                if (suffix == null || suffix.length() > suffixes[i].length()) {
                    suffix = suffixes[i].toLowerCase(Locale.US);
                }
            }
            // Readers are only consulted for their provider's suffix list, so each one is disposed
            // right after use.
            reader.dispose();
        }
        // Closing the cache stream does not close in.
        input.close();
        return suffix;
    }

    /**
     * 引数のストリームが処理可能なコンテントタイプであるかチェックする
     * 
     * @param in 入力ストリーム
     * @return true:対応可能なコンテントタイプ、false:対応していないコンテントタイプ
     * @throws IOException
     */
    public static boolean checkReadableContentType(InputStream in) throws IOException {
        // True whenever any registered reader recognises the header. The check consumes bytes from
        // 'in', as getDefaultFileSuffix does.
        if (getDefaultFileSuffix(in) != null) {
            return true;
        }
        return false;
    }

    /**
     * 画像ファイルを読み込み、RGB形式のBufferedImage に変換する
     * 
     * @param file ファイル
     * @return BufferedImage
     */
    public static BufferedImage convertFileToBufferedImage(final File file)
            throws IOException {
        try {
            // The FileInputStream opened here is closed by the finally block of
            // convertStreamToBufferedImage. An unrecognised or undecodable file yields null rather
            // than an exception.
            return convertStreamToBufferedImage(new FileInputStream(file));
        } catch (final IllegalArgumentException e) {
            // Only an IllegalArgumentException that escapes decoding reaches this point; it is
            // rethrown with the file path added.
            throw new IllegalArgumentException("File is not a picture file. file : " + file, e);
        }
    }

    /**
     * 画像ストリームを読み込み、RGB形式のBufferedImage に変換する
     * 
     * @param in 画像ストリーム
     * @return BufferedImage
     */
    public static BufferedImage convertStreamToBufferedImage(final InputStream in)
            throws IOException {
        BufferedInputStream bis = null;
        try {
            // Closing bis in the finally block also closes the wrapped stream, so the caller's
            // InputStream is always closed when this returns or throws.
            bis = new BufferedInputStream(in);
            BufferedImage origin = _readImageStream(bis);
            // Null means that either no reader matched or decoding failed; both are already logged
            // by _readImageStream or readImageReader.
            if (origin == null) {
                return null;
            }

            // A new TYPE_INT_RGB image starts all black and drawing composites over it, so
            // transparent source pixels come out black here, unlike the white fill in
            // _createImage.
            BufferedImage result = new BufferedImage(origin.getWidth(), origin.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics g = result.getGraphics();
            g.drawImage(origin, 0, 0, null);
            g.dispose();
            return result;
        } finally {
            if (bis != null) {
                bis.close();
            }
        }
    }

    /**
     * 画像ストリームをimageioで読み込む
     * 
     * <pre>
     * 入力ストリームに適応するImageReaderのうち、最初に発見したReaderで処理する。
     * </pre>
     * 
     * @param source 画像ストリーム
     * @return BufferedImage 画像
     */
    private static BufferedImage _readImageStream(final InputStream source)
            throws IOException {
        ImageInputStream input = null;
        ImageReader reader = null;
        try {
            input = ImageIO.createImageInputStream(source);
            Iterator<ImageReader> iterator = ImageIO.getImageReaders(input);
            // With no matching reader, a message goes to stderr and null is returned; the finally
            // block still closes the stream.
            if (iterator == null || !iterator.hasNext()) {
                System.err.println("InputStream is not a readable picture stream.");
                return null;
            }

            // 最初に発見した画像リーダを採用
            reader = iterator.next();
            // The reader needs its input set before getFormatName, getImageMetadata or readRaster
            // can be used.
            reader.setInput(input);

            // Only JPEG is decoded by hand. Every other format, and any JPEG whose metadata cannot
            // be read, goes through readImageReader.
            String format = reader.getFormatName();
            if ("JPEG".equalsIgnoreCase(format) || "JPG".equalsIgnoreCase(format)) {
                // Adobeタグ(app14Adobe)が取れればtransform値に応じて、
                // 取れなければ成分数に応じて色変換を行う
                IIOMetadata metadata = null;
                try {
                    // Only image index 0 is examined; later images in the stream are ignored.
                    metadata = reader.getImageMetadata(0);
                } catch (final IIOException e) {
                    return readImageReader(reader);
                }

                String metadataFormat = metadata.getNativeMetadataFormatName();
                // The native JPEG metadata tree holds app14Adobe and sof nodes.
                // getElementsByTagName searches the whole subtree, so their nesting depth doesn't
                // matter.
                final IIOMetadataNode metadataNode = ((IIOMetadataNode) metadata.getAsTree(metadataFormat));
                // readRaster returns the decoded samples without colour conversion, so the bands
                // are still in the file's own colour encoding; the converters below turn them into
                // RGB.
                Raster raster = reader.readRaster(0, reader.getDefaultReadParam());
                // The component count comes from the SOF marker, or from the raster's band count
                // when the marker gives no integer.
                int numFrameComponents = _getJpgNumFrameComponents(metadataNode, raster);

                NodeList children = metadataNode.getElementsByTagName("app14Adobe");
                if (children.getLength() > 0) {
                    IIOMetadataNode adobe = (IIOMetadataNode) children.item(0);
                    // In the Adobe transform flag, 2 means YCCK and 1 means YCbCr. Any other value
                    // is resolved by component count: 4 gives CMYK, 1 or 2 gives gray, and
                    // anything else is copied as RGB. For example, transform 0 with 3 components
                    // uses RGBColorConverter.
                    int transform = Integer.parseInt(adobe.getAttribute("transform"));
                    ColorConverter converter;
                    if (transform == 2) {
                        // YCCK
                        converter = new YCbCrKColorConverter(raster);
                    } else if (transform == 1) {
                        // YCbCr
                        converter = new YCbCrColorConverter(raster);
                    } else if (numFrameComponents == 4) {
                        // CMYK
                        converter = new CMYKColorConverter(raster);
                    } else if (numFrameComponents == 1 || numFrameComponents == 2) {
                        // GrayScale
                        converter = new GrayScaleColorConverter(raster);
                    } else {
                        // RGB
                        converter = new RGBColorConverter(raster);
                    }
                    return _convertRasterImage(converter);
                }

                // Adobeタグがないとき
                ColorConverter converter;
                // Without an Adobe marker, every count other than 1 or 2 is treated as YCbCr. That
                // includes 4-component files, and YCbCrColorConverter reads only bands 0 to 2.
                if (numFrameComponents == 1 || numFrameComponents == 2) {
                    // GrayScale
                    converter = new GrayScaleColorConverter(raster);
                } else {
                    // YCbCr
                    converter = new YCbCrColorConverter(raster);
                }
                return _convertRasterImage(converter);
            }
            // JPEG以外
            return readImageReader(reader);
        } finally {
            // This runs on every exit, including the early null return and the readImageReader
            // fallbacks. Close errors are swallowed so that the decoded result or original
            // exception wins. Closing the cache stream leaves 'source' open; the caller closes it.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignore) {
                }
            }
            if (reader != null) {
                reader.dispose();
            }
        }
    }

    /**
     * Decodes image 0 with the reader's own colour handling. The four decode-type failures listed
     * are printed and turned into null, while any other IOException propagates.
     */
    private static BufferedImage readImageReader(ImageReader reader) throws IOException {
        try {
            return reader.read(0);
        } catch (final ArrayIndexOutOfBoundsException e) {
            // デコードに失敗した場合は null を返す
            e.printStackTrace();
            return null;
        } catch (final IIOException e) {
            e.printStackTrace();
            return null;
        } catch (final CMMException e) {
            // 色空間変換に失敗した場合
            e.printStackTrace();
            return null;
        } catch (final IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The band count of the decoded raster is the fallback. The SOF attribute overrides it only
     * when NumberUtil accepts it as an integer.
     */
    private static int _getJpgNumFrameComponents(IIOMetadataNode metadataNode, Raster raster) {
        int targetResult = raster.getNumBands();
        final NodeList children = metadataNode.getElementsByTagName("sof");
        if (children.getLength() > 0) {
            IIOMetadataNode sof = (IIOMetadataNode) children.item(0);
            String numFrameComponents = sof.getAttribute("numFrameComponents");
            if (numFrameComponents != null && NumberUtil.isInteger(numFrameComponents)) {
                targetResult = NumberUtil.parseInt(numFrameComponents);
            }
        }
        return targetResult;
    }

    /**
     * Subclasses read the shared raster from (0,0) over w by h and return w*h*3 bytes, interleaved
     * R,G,B per pixel in row-major order. This is the layout that _convertRasterImage wraps
     * without copying.
     */
    private static abstract class ColorConverter {

        protected final Raster target;

        protected final int w;

        protected final int h;

        protected ColorConverter(Raster target) {
            this.target = target;
            this.w = target.getWidth();
            this.h = target.getHeight();
        }

        /**
         * 色変換処理
         * 
         * @return バイト配列
         */
        protected abstract byte[] convert();

        int getWidth() {
            return this.w;
        }

        int getHeight() {
            return this.h;
        }

        Raster getRaster() {
            return this.target;
        }
    }

    private static class YCbCrKColorConverter extends ColorConverter {

        private YCbCrKColorConverter(Raster target) {
            super(target);
        }

        @Override
        protected byte[] convert() {
            // Three output bytes for each pixel; band 3 holds K.
            byte[] rgb = new byte[w * h * 3];

            float Y[] = target.getSamples(0, 0, w, h, 0, (float[]) null);
            float Cb[] = target.getSamples(0, 0, w, h, 1, (float[]) null);
            float Cr[] = target.getSamples(0, 0, w, h, 2, (float[]) null);
            float K[] = target.getSamples(0, 0, w, h, 3, (float[]) null);

            for (int i = 0, imax = Y.length, base = 0; i < imax; i++, base += 3) {
                // Trace for raw Y=0, Cb=Cr=127, K=220: inverted y=255, cb=cr=128, and k=0. R is
                // 255, contrast-scaled to (255-128)*.65+128=210.55, then rounded to 211. G and B
                // come out the same. Raw K above 220 makes k negative, which brightens the pixel.
                float k = 220 - K[i];

                // YCCK の場合、反転データ
                float y = 255 - Y[i];
                float cb = 255 - Cb[i];
                float cr = 255 - Cr[i];

                // Uses the JFIF YCbCr-to-RGB coefficients, with k subtracted from every channel.
                double val = y + 1.402 * (cr - 128) - k;
                val = (val - 128) * .65f + 128;
                // Clamps to 0..255 and rounds by adding 0.5 before the cast. Values above 127
                // become negative Java bytes, but the bit pattern is right for the unsigned 8-bit
                // colour model.
                rgb[base] = val < 0 ? (byte) 0 : val > 255 ? (byte) 0xff : (byte) (val + 0.5);

                val = y - 0.34414 * (cb - 128) - 0.71414 * (cr - 128) - k;
                val = (val - 128) * .65f + 128;
                rgb[base + 1] = val < 0 ? (byte) 0 : val > 255 ? (byte) 0xff : (byte) (val + 0.5);

                val = y + 1.772 * (cb - 128) - k;
                val = (val - 128) * .65f + 128;
                rgb[base + 2] = val < 0 ? (byte) 0 : val > 255 ? (byte) 0xff : (byte) (val + 0.5);
            }
            return rgb;
        }

    }

    private static class YCbCrColorConverter extends ColorConverter {

        private YCbCrColorConverter(Raster target) {
            super(target);
        }

        @Override
        protected byte[] convert() {
            byte[] rgb = new byte[w * h * 3];

            float Y[] = target.getSamples(0, 0, w, h, 0, (float[]) null);
            float Cb[] = target.getSamples(0, 0, w, h, 1, (float[]) null);
            float Cr[] = target.getSamples(0, 0, w, h, 2, (float[]) null);

            for (int i = 0, imax = Y.length, base = 0; i < imax; i++, base += 3) {
                float y = Y[i];
                float cb = Cb[i];
                float cr = Cr[i];

                // JFIF YCbCr-to-RGB on samples that are not inverted. With cb=cr=128 all three
                // channels equal y, so y=100 gives gray 100. With y=200 and cr=255,
                // R=200+1.402*127≈378, which is clamped to 255.
                double val = y + 1.402 * (cr - 128);
                rgb[base] = val < 0 ? (byte) 0 : val > 255 ? (byte) 0xff : (byte) (val + 0.5);

                val = y - 0.34414 * (cb - 128) - 0.71414 * (cr - 128);
                rgb[base + 1] = val < 0 ? (byte) 0 : val > 255 ? (byte) 0xff : (byte) (val + 0.5);

                val = y + 1.772 * (cb - 128);
                rgb[base + 2] = val < 0 ? (byte) 0 : val > 255 ? (byte) 0xff : (byte) (val + 0.5);
            }
            return rgb;
        }

    }

    private static class GrayScaleColorConverter extends ColorConverter {

        private GrayScaleColorConverter(Raster target) {
            super(target);
        }

        @Override
        protected byte[] convert() {
            byte[] rgb = new byte[w * h * 3];

            // Only band 0 is used, so the second band of a 2-component file is ignored. Each
            // sample is copied to R, G and B unchanged, keeping its low 8 bits.
            int Y[] = target.getSamples(0, 0, w, h, 0, (int[]) null);
            for (int i = 0, imax = Y.length, base = 0; i < imax; i++, base += 3) {
                byte val = (byte) Y[i];
                rgb[base] = val; // R
                rgb[base + 1] = val; // G
                rgb[base + 2] = val; // B
            }
            return rgb;
        }
    }

    private static class CMYKColorConverter extends ColorConverter {

        private CMYKColorConverter(Raster target) {
            super(target);
        }

        @Override
        protected byte[] convert() {
            byte[] rgb = new byte[w * h * 3];

            // Samples are read as ints in 0..255; all four bands are treated as stored inverted.
            int C[] = target.getSamples(0, 0, w, h, 0, (int[]) null);
            int M[] = target.getSamples(0, 0, w, h, 1, (int[]) null);
            int Y[] = target.getSamples(0, 0, w, h, 2, (int[]) null);
            int K[] = target.getSamples(0, 0, w, h, 3, (int[]) null);

            for (int i = 0, imax = C.length, base = 0; i < imax; i++, base += 3) {
                // target = C | M | Y | K
                int c = 255 - C[i];
                int m = 255 - M[i];
                int y = 255 - Y[i];
                int k = 255 - K[i];

                // kk is the share that K leaves for the other inks. Trace for raw C=127 and K=255:
                // c=128, k=0 and kk=1, so R=255-128=127.
                float kk = 1 - k / 255f;
                // Channels are inverted first, so raw 255 in every band gives c=k=0 and pure white
                // (255). Each ink counts only in the part that K leaves: raw 0 in every band gives
                // 0+255, so the result is 0, and raw C=0 alone gives R=0 (cyan). The float-to-byte
                // cast truncates instead of rounding.
                rgb[base] = (byte) (255.0f - Math.min(255.0f, (c * kk + k))); // R
                rgb[base + 1] = (byte) (255.0f - Math.min(255.0f, (m * kk + k))); // G
                rgb[base + 2] = (byte) (255.0f - Math.min(255.0f, (y * kk + k))); // B
            }
            return rgb;
        }

    }

    private static class RGBColorConverter extends ColorConverter {

        private RGBColorConverter(Raster target) {
            super(target);
        }

        @Override
        protected byte[] convert() {
            // Used only when an Adobe marker has transform 0 with a component count other than 1,
            // 2 or 4. The first three bands are copied as they are, and any further band is
            // dropped.
            byte[] rgb = new byte[w * h * 3];
            int R[] = target.getSamples(0, 0, w, h, 0, (int[]) null);
            int G[] = target.getSamples(0, 0, w, h, 1, (int[]) null);
            int B[] = target.getSamples(0, 0, w, h, 2, (int[]) null);
            for (int i = 0, imax = R.length, base = 0; i < imax; i++, base += 3) {
                rgb[base] = (byte) R[i];
                rgb[base + 1] = (byte) G[i];
                rgb[base + 2] = (byte) B[i];
            }
            return rgb;
        }

    }

    /**
     * 画像タイプ変換処理共通
     * 
     * @param converter 変換タイプ
     * @return BufferedImage
     */
    private static BufferedImage _convertRasterImage(ColorConverter converter) {
        byte[] rgb = converter.convert();

        // The byte array is wrapped, not copied. A scanline stride of width*3, a pixel stride of 3
        // and band offsets 0,1,2 match the R,G,B layout that every converter produces.
        WritableRaster raster = Raster.createInterleavedRaster(new DataBufferByte(rgb, rgb.length),
                converter.getWidth(), converter.getHeight(), converter.getWidth() * 3, 3,
                new int[] { 0, 1, 2 }, null);

        ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
        // An 8-bit sRGB model with no alpha. The result is a custom image type, not TYPE_INT_RGB;
        // convertStreamToBufferedImage redraws it into TYPE_INT_RGB.
        ColorModel cm = new ComponentColorModel(cs, false, true, Transparency.OPAQUE,
                DataBuffer.TYPE_BYTE);

        return new BufferedImage(cm, raster, true, null);
    }

    /**
     * Used by every overload without a quality argument. Quality only takes effect for JPG output,
     * and ImageWriteParam rejects values outside 0 to 1.
     */
    private static final float DEFAULT_JPG_COMP_QUALITY = 0.75f;

    static {
        // ImageIOのディスクキャッシュを使用しない
        ImageIO.setUseCache(false);
    }

    public static void createResizedImage(final BufferedImage origin,
            final File target, final SupportedImageType outputType, final int width,
            final int height) throws IOException {
        // Fits the image within width by height, keeping its aspect ratio, and may enlarge it.
        createResizedImage(origin, target, outputType, width, height, DEFAULT_JPG_COMP_QUALITY);
    }

    /**
     * @param origin 元画像
     * @param target 変換後ファイルオブジェクト
     */
    public static void createResizedImage(final BufferedImage origin,
            final File target, final SupportedImageType outputType, final int width,
            final int height, final float quality) throws IOException {
        // FileOutputStream creates or truncates the file before any encoding, so a failure later
        // leaves it empty or partial. _createImage closes the stream.
        createResizedImage(origin, new BufferedOutputStream(new FileOutputStream(target)),
                outputType, width, height, quality);
    }

    /**
     * @param origin 元画像
     * @param target 変換後出力ストリーム
     */
    public static void createResizedImage(final BufferedImage origin, final OutputStream target,
            final SupportedImageType outputType, final int width, final int height)
            throws IOException {
        createResizedImage(origin, target, outputType, width, height, DEFAULT_JPG_COMP_QUALITY);
    }

    /**
     * 画像を縦横比を保って拡大・縮小し、指定形式で出力する
     * 
     * @param origin 元画像
     * @param target 変換後出力ストリーム
     */
    public static void createResizedImage(final BufferedImage origin, final OutputStream target,
            final SupportedImageType outputType, final int width, final int height,
            final float quality) throws IOException {
        // サイズ変更の倍率を計算
        Dimension rect = resize(new Dimension(origin.getWidth(), origin.getHeight()), new Dimension(width, height));
        // For a 400x300 image and a 200x200 box, resize gives 200x150, which _createImage then
        // draws or scales to that size.
        _createImage(origin, target, rect, outputType, quality);
    }

    public static void createResizedJPGImage(final BufferedImage origin,
            final File target, final int width, final int height) throws IOException {
        // The same as createResizedImage with JPG as the output type.
        createResizedJPGImage(origin, target, width, height, DEFAULT_JPG_COMP_QUALITY);
    }

    /**
     * @param origin 元画像
     * @param target 変換後ファイルオブジェクト
     */
    public static void createResizedJPGImage(final BufferedImage origin,
            final File target, final int width, final int height, final float quality)
            throws IOException {
        createResizedJPGImage(origin, new BufferedOutputStream(new FileOutputStream(target)),
                width, height, quality);
    }

    public static void createResizedJPGImage(final BufferedImage origin,
            final OutputStream target, final int width, final int height) throws IOException {
        createResizedJPGImage(origin, target, width, height, DEFAULT_JPG_COMP_QUALITY);
    }

    /**
     * 画像を開き拡大・縮小して出力する
     * 
     * @param origin 元画像
     * @param target 変換後出力ストリーム
     * @param width 拡大縮小後の画像横幅
     * @param height 拡大縮小後の画像縦幅
     */
    public static void createResizedJPGImage(final BufferedImage origin,
            final OutputStream target, final int width, final int height, final float quality)
            throws IOException {
        // サイズ変更の倍率を計算
        Dimension rect = resize(new Dimension(origin.getWidth(), origin.getHeight()), new Dimension(width, height));
        // JPEG output at the given quality, scaled to fit within width by height while keeping the
        // aspect ratio.
        _createJPGImage(origin, target, rect, quality);
    }

    public static void createFixsizeImage(final BufferedImage origin,
            final File target, final SupportedImageType type, final int width,
            final int height) throws IOException {
        // Fixed-size variants use width by height exactly, with no aspect correction, so the image
        // is stretched to fill the box.
        _createImage(origin, new BufferedOutputStream(new FileOutputStream(target)),
                new Dimension(width, height), type, DEFAULT_JPG_COMP_QUALITY);
    }

    public static void createFixsizeImage(final BufferedImage origin,
            final File target, final SupportedImageType type, final int width,
            final int height, final float quality) throws IOException {
        _createImage(origin, new BufferedOutputStream(new FileOutputStream(target)),
                new Dimension(width, height), type, quality);
    }

    /**
     * @param origin 元画像
     * @param target 変換後出力ストリーム
     */
    public static void createFixsizeImage(final BufferedImage origin,
            final OutputStream target, final SupportedImageType type, final int width,
            final int height) throws IOException {
        _createImage(origin, target, new Dimension(width, height), type, DEFAULT_JPG_COMP_QUALITY);
    }

    /**
     * @param origin 元画像
     * @param target 変換後出力ストリーム
     */
    public static void createFixsizeImage(final BufferedImage origin,
            final OutputStream target, final SupportedImageType type, final int width,
            final int height, final float quality) throws IOException {
        _createImage(origin, target, new Dimension(width, height), type, quality);
    }

    public static void createFixsizeJPGImage(final BufferedImage origin,
            final File target, final int width, final int height) throws IOException {
        // The fixed-size JPEG variants stretch to the exact width by height, as createFixsizeImage
        // does.
        _createJPGImage(origin, new BufferedOutputStream(new FileOutputStream(target)),
                new Dimension(width, height), DEFAULT_JPG_COMP_QUALITY);
    }

    public static void createFixsizeJPGImage(final BufferedImage origin,
            final File target, final int width, final int height, final float quality)
            throws IOException {
        _createJPGImage(origin, new BufferedOutputStream(new FileOutputStream(target)),
                new Dimension(width, height), quality);
    }

    public static void createFixsizeJPGImage(final BufferedImage origin,
            final OutputStream target, final int width, final int height) throws IOException {
        _createJPGImage(origin, target, new Dimension(width, height), DEFAULT_JPG_COMP_QUALITY);
    }

    public static void createFixsizeJPGImage(final BufferedImage origin,
            final OutputStream target, final int width, final int height, final float quality)
            throws IOException {
        _createJPGImage(origin, target, new Dimension(width, height), quality);
    }

    private static void _createImage(final BufferedImage origin, final OutputStream target,
            final Dimension rect, final SupportedImageType outputType, final float quality) throws IOException {
        ImageOutputStream output = null;
        ImageWriter writer = null;
        try {
            final BufferedImage targetImage;
            // At the same size, the image is only redrawn onto a white TYPE_INT_RGB canvas. Alpha
            // is dropped and transparent areas turn white, as happens on the scaling path in
            // _resizeImage.
            if (origin.getWidth() == rect.width && origin.getHeight() == rect.height) {
                targetImage = new BufferedImage(rect.width, rect.height, BufferedImage.TYPE_INT_RGB);
                Graphics g = targetImage.createGraphics();
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, rect.width, rect.height);
                g.drawImage(origin, 0, 0, rect.width, rect.height, null);
                g.dispose();
            } else {
                targetImage = _resizeImage(origin, rect);
            }

            if (outputType == SupportedImageType.JPG) {
                // An IllegalArgumentException from this lookup or from setCompressionQuality is
                // thrown inside the try, so the finally block still closes 'target'.
                writer = _getJPGImageWriter();
                ImageWriteParam writeParam = writer.getDefaultWriteParam();
                writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                writeParam.setCompressionQuality(quality);
                // The encoded bytes go through an in-memory cache stream into 'target'.
                output = new MemoryCacheImageOutputStream(target);
                writer.setOutput(output);
                // Writes the pixels with no stream or image metadata and no thumbnails.
                writer.write(null, new IIOImage(targetImage, null, null), writeParam);
            } else {
                ImageIO.write(targetImage, outputType.toString(), target);
            }
        } finally {
            // The writer is released before the streams close, on both the JPEG path and the
            // PNG/GIF path, where writer stays null.
            if (writer != null) {
                writer.dispose();
            }
            try {
                if (output != null) {
                    output.close();
                }
            } finally {
                // The target stream is always closed here, even on the overloads that take a
                // caller's OutputStream. The caller must not write to it afterwards. Closing the
                // MemoryCacheImageOutputStream flushes into target but leaves target open, so both
                // closes are needed. A failure in either close, such as the last flush of a file
                // on a full disk, is thrown to the caller.
                target.close();
            }
        }
    }

    private static void _createJPGImage(final BufferedImage origin, final OutputStream target,
            final Dimension rect, final float quality) throws IOException {
        // Every JPEG overload funnels into here.
        _createImage(origin, target, rect, SupportedImageType.JPG, quality);
    }

    private static ImageWriter _getJPGImageWriter() {
        // Takes the first writer registered for the "jpg" suffix; if none is registered, JPEG
        // output throws instead of writing.
        Iterator<ImageWriter> itr = ImageIO.getImageWritersBySuffix("jpg");
        if (!itr.hasNext()) {
            throw new IllegalArgumentException(
                    "JPEG用のImageWriterが見つからない為、JPEG形式で出力出来ません。");
        }
        return itr.next();
    }

    /**
     * サイズ変更を行う
     * 
     * <pre>
     * 拡大時は係数 1.25 倍ずつ段階的に拡大してから目的のサイズに変換する。
     * </pre>
     * 
     * @param source 元画像
     * @param rect 変更後サイズ
     * @return BufferedImage 画像処理後の画像
     */
    private static BufferedImage _resizeImage(final BufferedImage source, final Dimension rect) {
        final double coefficient = 1.25;
        int curWidth = source.getWidth();
        int curHeight = source.getHeight();

        Image sourceImage = source;
        // When enlarging, both dimensions grow by 1.25, rounded up, until each one reaches the
        // target; one final smooth scale then hits the exact size. 100x80 to 200x160 steps through
        // 125x100, 157x125, 197x157 and 247x197, then scales to 200x160. When shrinking, the loop
        // is skipped and a single step is used.
        while (curWidth < rect.width || curHeight < rect.height) {
            // Rounding up ensures that every positive dimension grows by at least 1 per pass, so
            // the loop ends.
            curWidth = (int) Math.ceil(curWidth * coefficient);
            curHeight = (int) Math.ceil(curHeight * coefficient);
            BufferedImage tmpImage = new BufferedImage(curWidth, curHeight, BufferedImage.TYPE_INT_RGB);
            sourceImage = sourceImage.getScaledInstance(curWidth, curHeight, Image.SCALE_SMOOTH);
            Graphics2D g = tmpImage.createGraphics();
            g.setColor(Color.WHITE);
            // Each intermediate image is filled white first, so transparency flattens to white at
            // every step.
            g.fillRect(0, 0, curWidth, curHeight);
            g.drawImage(sourceImage, 0, 0, curWidth, curHeight, null);
            g.dispose();
            sourceImage = tmpImage;
        }
        // The final image always has exactly the requested size, whether the loop ran or not.
        BufferedImage resultImage = new BufferedImage(rect.width, rect.height, BufferedImage.TYPE_INT_RGB);
        sourceImage = sourceImage.getScaledInstance(rect.width, rect.height, Image.SCALE_SMOOTH);
        Graphics2D g = resultImage.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, rect.width, rect.height);
        g.drawImage(sourceImage, 0, 0, rect.width, rect.height, null);
        g.dispose();
        return resultImage;
    }

    public static void createScaleDownJPGImage(final BufferedImage origin,
            final File target, final int width, final int height) throws IOException {
        // scaleDown keeps the original size when the box is larger in both dimensions; otherwise
        // it fits the image within the box. The result never exceeds the original in either
        // dimension.
        createScaleDownJPGImage(origin, new BufferedOutputStream(new FileOutputStream(target)),
                width, height);
    }

    public static void createScaleDownJPGImage(final BufferedImage origin,
            final File target, final int width, final int height, final float quality)
            throws IOException {
        createScaleDownJPGImage(origin, new BufferedOutputStream(new FileOutputStream(target)),
                width, height, quality);
    }

    public static void createScaleDownJPGImage(final BufferedImage origin,
            final OutputStream target, final int width, final int height) throws IOException {
        createScaleDownJPGImage(origin, target, width, height, DEFAULT_JPG_COMP_QUALITY);
    }

    /**
     * 画像を開き、元のサイズよりも大きな場合は画像を縮小して出力する
     * 
     * @param origin 元画像
     * @param target 変換後出力ストリーム
     * @param width 拡大縮小後の画像横幅
     * @param height 拡大縮小後の画像縦幅
     */
    public static void createScaleDownJPGImage(final BufferedImage origin,
            final OutputStream target, final int width, final int height, final float quality)
            throws IOException {
        // サイズ変更の倍率を計算
        Dimension rect = scaleDown(new Dimension(origin.getWidth(), origin.getHeight()), new Dimension(width, height));
        // For a 100x100 image and a 200x50 box, height binds (ratio 2 against 0.5), so the output
        // is 50x50. A 200x150 box keeps 100x100.
        _createJPGImage(origin, target, rect, quality);
    }

    public static BufferedImage createScaleDownImage(BufferedImage source, int width, int height) {
        // サイズ変更の倍率を計算
        Dimension origin = new Dimension(source.getWidth(), source.getHeight());
        Dimension target = scaleDown(origin, new Dimension(width, height));
        // Returns the scaled image instead of writing it; _resizeImage flattens transparency onto
        // white.
        return _resizeImage(source, target);
    }

    public static BufferedImage createResizeImage(BufferedImage source, int width, int height) {
        // サイズ変更の倍率を計算
        Dimension origin = new Dimension(source.getWidth(), source.getHeight());
        Dimension target = resize(origin, new Dimension(width, height));
        // It may enlarge, in which case _resizeImage grows the image in 1.25 steps.
        return _resizeImage(source, target);
    }

    /**
     * 画像をサイズ変更する際、縮小にのみ使用するメソッド
     * 
     * @param origin 元のサイズ
     * @param target 変更するサイズ
     */
    private static Dimension scaleDown(final Dimension origin, final Dimension target) {
        // Never enlarges: in the fitting branch at least one target dimension is at most the
        // original, so the larger ratio is at least 1.
        return _resize(origin, target, true);
    }

    /**
     * 画像をサイズ変更するメソッド
     * 
     * @param origin 元のサイズ
     * @param target 変更するサイズ
     */
    private static Dimension resize(final Dimension origin, final Dimension target) {
        return _resize(origin, target, false);
    }

    private static Dimension _resize(final Dimension origin, final Dimension target,
            boolean scaleDown) {
        Dimension result = new Dimension();
        // Only when both target dimensions are strictly larger does the original size stay. A box
        // of equal height falls through to fitting, which still gives a scale of at most 1.
        if (scaleDown && target.height > origin.height && target.width > origin.width) {
            result.height = origin.height;
            result.width = origin.width;
        } else {
            double hRatio = (double) origin.height / (double) target.height;
            double wRatio = (double) origin.width / (double) target.width;
            // The larger of the two ratios decides which dimension binds. For 400x300 into
            // 200x200, hRatio=1.5 and wRatio=2, so the width becomes 200 and the height becomes
            // round(300*0.5)=150. Equal ratios take the width branch.
            if (hRatio > wRatio) {
                // 高さが目標値になるように倍率を計算
                double aspect = 1.0 / hRatio;
                result.height = target.height;
                result.width = (int) Math.round(origin.width * aspect);
            } else {
                // 幅が目標値になるように倍率を計算
                double aspect = 1.0 / wRatio;
                result.height = (int) Math.round(origin.height * aspect);
                result.width = target.width;
            }
        }
        // Extreme aspect ratios can round a side down to 0. A zero target dimension makes its
        // ratio infinite, so the other side also rounds to 0. Both sides are raised to 1 because
        // BufferedImage needs positive sizes.
        if (result.height < 1) {
            result.height = 1;
        }
        if (result.width < 1) {
            result.width = 1;
        }
        return result;
    }

}
