package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/** Small generated solid-colour images. */
public final class Png {
    private Png() {
    }

    public static byte[] solid(int w, int h, int rgb) {
        return encode(w, h, rgb, "png");
    }

    /** The same solid image as JPEG bytes, for callers that need a real JPEG. */
    public static byte[] solidJpeg(int w, int h, int rgb) {
        return encode(w, h, rgb, "jpg");
    }

    private static byte[] encode(int w, int h, int rgb, String format) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, format, out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return out.toByteArray();
    }

    /** A stable colour for a key, so the same item always gets the same image. */
    public static int colorOf(String key) {
        int h = key.hashCode();
        return ((h & 0x7f) + 0x40) << 16 | (((h >> 8) & 0x7f) + 0x40) << 8 | (((h >> 16) & 0x7f) + 0x40);
    }
}
