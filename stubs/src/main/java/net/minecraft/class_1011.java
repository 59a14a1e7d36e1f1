// Stand-in for Minecraft 1.21.11 (intermediary names): only what the mod and the stand-in host call.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

/** NativeImage, kept as a Java2D image of ARGB pixels. */
public final class class_1011 implements AutoCloseable {
    private BufferedImage image;

    public class_1011(int width, int height, boolean useStb) {
        this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    private class_1011(BufferedImage image) { this.image = image; }

    /** Reads a PNG. */
    public static class_1011 method_4309(InputStream stream) throws IOException {
        BufferedImage read = ImageIO.read(stream);
        if (read == null) throw new IOException("Bad image");
        BufferedImage argb = new BufferedImage(read.getWidth(), read.getHeight(), BufferedImage.TYPE_INT_ARGB);
        argb.getGraphics().drawImage(read, 0, 0, null);
        return new class_1011(argb);
    }

    public int method_4307() { return live().getWidth(); }

    public int method_4323() { return live().getHeight(); }

    public void method_61941(int x, int y, int argb) { live().setRGB(x, y, argb); }

    public int method_61940(int x, int y) { return live().getRGB(x, y); }

    /** The host's view of the pixels. */
    public BufferedImage image() { return live(); }

    private BufferedImage live() {
        if (image == null) throw new IllegalStateException("Image is not allocated.");
        return image;
    }

    @Override
    public void close() { image = null; }
}
