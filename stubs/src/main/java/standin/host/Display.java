// Stand-in for Minecraft 1.21.11's window: a real GLFW window whose frames are drawn with Java2D
// and shown with one OpenGL call; GLFW's input reaches the client.
package standin.host;

import java.awt.image.BufferedImage;
import java.nio.IntBuffer;

import net.minecraft.class_310;

import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL14;

public final class Display {
    private final long handle;
    private final int width, height;
    private final IntBuffer pixels;

    private Display(long handle, int width, int height) {
        this.handle = handle;
        this.width = width;
        this.height = height;
        this.pixels = BufferUtils.createIntBuffer(width * height);
    }

    public static Display open(int width, int height) {
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not start: is there a display?");
        GLFW.glfwDefaultWindowHints();
        // Fixed at its opening size, unlike the game's window, which the player can resize.
        GLFW.glfwWindowHint(GLFW.GLFW_RESIZABLE, GLFW.GLFW_FALSE);
        long handle = GLFW.glfwCreateWindow(width, height, "Minecraft 1.21.11 (stand-in host)", 0, 0);
        if (handle == 0) throw new IllegalStateException("GLFW could not open a window");
        GLFW.glfwMakeContextCurrent(handle);
        GL.createCapabilities();
        int[] w = new int[1], h = new int[1];
        GLFW.glfwGetFramebufferSize(handle, w, h);
        return new Display(handle, w[0], h[0]);
    }

    public long handle() { return handle; }

    public int width() { return width; }

    public int height() { return height; }

    /** Sends GLFW's mouse, scroll, key and char input to the client. */
    public void listen(class_310 client) {
        GLFW.glfwSetCursorPosCallback(handle, (win, x, y) -> client.onCursor(x, y));
        // Only presses reach the client; the game's mouse handler also passes releases on to the
        // open screen.
        GLFW.glfwSetMouseButtonCallback(handle, (win, button, action, mods) -> {
            if (action == GLFW.GLFW_PRESS) client.onMouseButton(button);
        });
        GLFW.glfwSetScrollCallback(handle, (win, x, y) -> client.onScroll(x, y));
        GLFW.glfwSetKeyCallback(handle, (win, key, scancode, action, mods) -> {
            // Presses and repeats reach the client but releases are dropped, unlike the game's
            // keyboard handler.
            if (action != GLFW.GLFW_RELEASE) client.onKey(key);
        });
        GLFW.glfwSetCharCallback(handle, (win, codePoint) -> client.onChar(codePoint));
    }

    public boolean shouldClose() { return GLFW.glfwWindowShouldClose(handle); }

    public void poll() { GLFW.glfwPollEvents(); }

    /** Shows the frame: one glDrawPixels, top row first. */
    public void show(BufferedImage frame) {
        pixels.clear();
        int[] row = new int[width];
        for (int y = height - 1; y >= 0; y--) {
            frame.getRGB(0, y, width, 1, row, 0, width);
            pixels.put(row);
        }
        pixels.flip();
        GL14.glWindowPos2i(0, 0);
        GL11.glDrawPixels(width, height, GL12.GL_BGRA, GL12.GL_UNSIGNED_INT_8_8_8_8_REV, pixels);
        GLFW.glfwSwapBuffers(handle);
    }

    public void close() {
        GLFW.glfwDestroyWindow(handle);
        GLFW.glfwTerminate();
    }
}
