/*
 * Plays an animated cape from frames held as int arrays in row-major order, where pixel (x, y) is
 * at index y * width + x. The constructor builds one texture from the first frame through
 * CapeManager. tick compares wall-clock time with each frame's duration and moves the frame index
 * forward. When the frame changes, uploadFrame copies that frame's pixels into the texture's
 * image, either directly on the render thread or through the client executor. close marks the cape
 * closed, which makes later ticks and uploads do nothing, and closes the texture.
 */
package com.ralmeren.client.cape;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public class AnimatedCape implements AutoCloseable {
    private final class_1043 texture;
    public class_1043 getTexture() { return texture; }
    private final String name;
    public String getName() { return name; }
    private final List<int[]> frames;
    public List<int[]> getFrames() { return frames; }
    private final int width;
    public int getWidth() { return width; }
    private final int height;
    public int getHeight() { return height; }
    private final List<Integer> frameDurations;
    private int currentFrame = 0;
    private long lastFrameTime;
    private boolean closed = false;
    /**
     * Set while an upload is queued on the client executor, so repeated ticks off the render
     * thread queue at most one pending upload.
     */
    private final AtomicBoolean updating = new AtomicBoolean(false);

    /**
     * frames must hold at least one array of width * height values, because an empty list throws
     * at frames.get(0). frameDurations is indexed in parallel with frames and is read in
     * milliseconds against currentTimeMillis. Both lists are stored as passed in.
     */
    public AnimatedCape(String name, List<int[]> frames, int width, int height, List<Integer> frameDurations) {
        this.name = name;
        this.texture = CapeManager.toTexture(createImage(frames.get(0), width, height));
        this.frames = frames;
        this.width = width;
        this.height = height;
        this.frameDurations = frameDurations;
        this.lastFrameTime = System.currentTimeMillis();
    }

    private static class_1011 createImage(int[] pixels, int width, int height) {
        class_1011 image = new class_1011(width, height, true);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                CapeManager.setPixel(image, x, y, pixels[y * width + x]);
        return image;
    }

    public void tick() {
        // A cape with a single frame never changes, so no timing or upload work is done.
        if (closed || frames.size() <= 1) return;
        long now = System.currentTimeMillis();
        long elapsed = now - lastFrameTime;
        int dur = frameDurations.get(currentFrame);
        if (dur <= 10) dur = 20; // Very short delays fall back to 20ms

        if (elapsed >= dur) {
            boolean stepped = false;
            int loopLimit = frames.size();
            // Advance at most one full pass over the frames per tick
            while (elapsed >= dur && loopLimit-- > 0) {
                // Moving lastFrameTime forward by the duration, rather than setting it to now,
                // keeps the leftover time. With durations 100 and 100 and an elapsed time of 250,
                // two frames are stepped and 50 ms carries into the next tick.
                lastFrameTime += dur;
                elapsed -= dur;
                currentFrame = (currentFrame + 1) % frames.size();
                dur = frameDurations.get(currentFrame);
                if (dur <= 10) dur = 20;
                stepped = true;
            }
            
            // If still far behind, resync to now
            if (elapsed > 500) lastFrameTime = now; 

            if (stepped) {
                // If we are on the render thread, update immediately
                if (RenderSystem.isOnRenderThread()) {
                    uploadFrame();
                } else if (updating.compareAndSet(false, true)) {
                    // Only schedule if not already updating
                    class_310.method_1551().execute(() -> {
                        try {
                            uploadFrame();
                        } finally {
                            updating.set(false);
                        }
                    });
                }
            }
        }
    }

    /**
     * Writes the current frame into the texture's image one pixel at a time and then calls
     * method_4524. If the texture returns no image, the frame is skipped.
     */
    private void uploadFrame() {
        if (closed) return;
        int[] pixels = frames.get(currentFrame);
        class_1011 img = texture.method_4525();
        if (img == null) return;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                CapeManager.setPixel(img, x, y, pixels[y * width + x]);
            }
        }
        texture.method_4524();
    }

    /**
     * A second call returns early, so the texture is closed only once. Any upload already queued
     * sees closed and returns without writing.
     */
    public void close() {
        if (closed) return;
        closed = true;
        this.texture.close();
    }
}
