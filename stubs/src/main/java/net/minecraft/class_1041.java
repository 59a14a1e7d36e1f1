// Stand-in for Minecraft 1.21.11 (intermediary names): only what the mod and the stand-in host call.
package net.minecraft;

/** Window: the GLFW window's handle, its framebuffer size and the GUI scale. */
public class class_1041 {
    private final long handle;
    private final int framebufferWidth, framebufferHeight;
    private int scaleFactor = 1;
    private int scaledWidth, scaledHeight;

    public class_1041(long handle, int framebufferWidth, int framebufferHeight) {
        this.handle = handle;
        this.framebufferWidth = framebufferWidth;
        this.framebufferHeight = framebufferHeight;
        method_15997(method_4476(0, false));
    }

    public long method_4490() { return handle; }

    public int method_4489() { return framebufferWidth; }

    public int method_4506() { return framebufferHeight; }

    /** The largest factor (or guiScale, when set) that keeps at least 320x240. */
    public int method_4476(int guiScale, boolean forceUnicodeFont) {
        int scale = 1;
        while (scale != guiScale && scale < framebufferWidth && scale < framebufferHeight
                && framebufferWidth / (scale + 1) >= 320 && framebufferHeight / (scale + 1) >= 240) {
            scale++;
        }
        return scale;
    }

    public void method_15997(int scaleFactor) {
        this.scaleFactor = scaleFactor;
        this.scaledWidth = (int) Math.ceil(framebufferWidth / (double) scaleFactor);
        this.scaledHeight = (int) Math.ceil(framebufferHeight / (double) scaleFactor);
    }

    public int method_4495() { return scaleFactor; }

    public int method_4486() { return scaledWidth; }

    public int method_4502() { return scaledHeight; }
}
