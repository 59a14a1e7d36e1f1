// Stand-in for Minecraft 1.21.11 (intermediary names): only what the mod and the stand-in host call.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

import standin.host.WorldView;

/**
 * MinecraftClient: the current screen, the world's players, the render thread's task queue and
 * the frame. Input arrives in scaled GUI coordinates.
 */
public class class_310 {
    private static class_310 instance;
    public class_746 field_1724;
    public class_437 field_1755;
    public final class_327 field_1772 = new class_327();
    private final class_1041 window;
    private final class_320 session;
    private final class_1060 textureManager = new class_1060();
    private final class_1144 soundManager = new class_1144();
    private final class_9779 tickCounter = new class_9779();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final List<class_742> others;
    private final WorldView worldView = new WorldView();
    private double mouseX, mouseY;
    private volatile boolean running = true;
    private class_332 lastFrame;
    private BufferedImage frame;

    public class_310(class_1041 window, class_320 session, List<class_742> others) {
        this.window = window;
        this.session = session;
        this.others = others;
        instance = this;
        RenderSystem.initRenderThread();
    }

    public static class_310 method_1551() { return instance; }

    public class_1041 method_22683() { return window; }

    public class_1060 method_1531() { return textureManager; }

    public class_320 method_1548() { return session; }

    public class_1144 method_1483() { return soundManager; }

    public class_9779 method_61966() { return tickCounter; }

    /** Queues the task for the render thread, which runs the queue every frame. */
    public void execute(Runnable task) { tasks.add(task); }

    public void method_1507(class_437 screen) {
        if (screen == null && field_1724 == null) screen = new class_442();
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, window.method_4486(), window.method_4502());
    }

    public void method_1592() { running = false; }

    public boolean isRunning() { return running; }

    /** Singleplayer: the local player enters a world. */
    public void joinWorld() {
        field_1724 = new class_746(session.method_1676(), session.method_44717());
        method_1507(null);
    }

    public void leaveWorld() {
        field_1724 = null;
        method_1507(new class_442());
    }

    /** Every player in the world: the local one first, then the others the host was given. */
    public List<class_742> players() {
        List<class_742> players = new ArrayList<>();
        if (field_1724 == null) return players;
        players.add(field_1724);
        players.addAll(others);
        return players;
    }

    public WorldView worldView() { return worldView; }

    public void tick() { ClientTickEvents.END_CLIENT_TICK.fire(e -> e.onEndTick(this)); }

    /** Runs the queued tasks and draws one frame; returns the drawn frame. */
    public BufferedImage runFrame() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
        int scale = window.method_4495();
        int width = window.method_4486(), height = window.method_4502();
        if (field_1755 != null && (field_1755.field_22789 != width || field_1755.field_22790 != height)) {
            field_1755.method_25423(this, width, height);
        }
        if (frame == null) frame = new BufferedImage(window.method_4489(), window.method_4506(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = frame.createGraphics();
        class_332 context = new class_332(this, g, scale);
        int mx = (int) (mouseX / scale), my = (int) (mouseY / scale);
        if (field_1724 != null) worldView.draw(this, context, width, height);
        if (field_1755 != null) {
            field_1755.method_25394(context, mx, my, tickCounter.method_60637(false));
            context.drawDeferredTooltip(field_1772);
        }
        g.dispose();
        lastFrame = context;
        return frame;
    }

    /** What the last frame drew, for the host's checks. */
    public class_332 lastFrame() { return lastFrame; }

    // Input, in framebuffer pixels as GLFW gives it, or in GUI coordinates for scripted runs.

    public void onCursor(double x, double y) {
        mouseX = x;
        mouseY = y;
    }

    public void onMouseButton(int button) {
        int scale = window.method_4495();
        if (field_1755 != null) field_1755.method_25402(new class_11909(mouseX / scale, mouseY / scale, button), false);
    }

    public void onScroll(double horizontal, double vertical) {
        int scale = window.method_4495();
        if (field_1755 != null) field_1755.method_25401(mouseX / scale, mouseY / scale, horizontal, vertical);
    }

    public void onKey(int key) {
        if (field_1755 != null) field_1755.method_25404(key, 0, 0);
        else if (key == 256 && field_1724 != null) method_1507(new class_433(true));
    }

    public void onChar(int codePoint) {
        if (field_1755 != null) field_1755.method_25400((char) codePoint, 0);
    }

    /** Moves the pointer to GUI coordinates, under the current scale. */
    public void moveMouse(double x, double y) {
        int scale = window.method_4495();
        onCursor(x * scale, y * scale);
    }

    /** Points at the spot, lets a frame show the hover, then presses the left button. */
    public void click(double x, double y) {
        moveMouse(x, y);
        runFrame();
        onMouseButton(0);
    }

    public void type(String text) { text.chars().forEach(this::onChar); }
}
