package com.ralmeren.client.cape;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;

/**
 * Plays an animated cape by copying the current frame's pixels into a
 * {@link DynamicTexture}'s {@link NativeImage} and re-uploading it whenever the frame changes.
 */
@Environment(EnvType.CLIENT)
public class AnimatedCapeTexture implements AutoCloseable {
    private final DynamicTexture texture;
    private final String identifier;
    private final List<int[]> frames;
    private final int width, height;
    private final List<Integer> delays;
    private int currentFrame = 0;
    private long lastSwapMs;
    private boolean closed = false;
    private final AtomicBoolean frameUploadQueued = new AtomicBoolean(false);

    public DynamicTexture getTexture() { return texture; }
    public String getIdentifier() { return identifier; }
    public List<int[]> getFrames() { return frames; }
    public int getFrameWidth() { return width; }
    public int getFrameHeight() { return height; }

    public AnimatedCapeTexture(String identifier, List<int[]> frames, int width, int height, List<Integer> delays) {
        this.identifier = identifier;
        this.texture = CapeLibrary.createTexture(createFrameImage(frames.get(0), width, height));
        this.frames = frames;
        this.width = width;
        this.height = height;
        this.delays = delays;
        this.lastSwapMs = System.currentTimeMillis();
    }

    private static NativeImage createFrameImage(int[] argb, int width, int height) {
        NativeImage image = new NativeImage(width, height, true);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                CapeLibrary.setPixelArgb(image, x, y, argb[y * width + x]);
            }
        }
        return image;
    }

    /**
     * Advances the animation. Uses real time to determine the number of frame swaps owed,
     * so the animation speed remains stable even when ticks cannot be processed regularly.
     */
    public void tick() {
        if (closed || frames.size() <= 1) return;
        long now = System.currentTimeMillis();
        long elapsed = now - lastSwapMs;
        int d = delays.get(currentFrame);
        if (d <= 10) d = 20;

        if (elapsed >= d) {
            boolean swapped = false;
            // Catch up with real time, advancing at most one full animation loop.
            int maxSteps = frames.size(); // Don't loop forever
            while (elapsed >= d && maxSteps-- > 0) {
                lastSwapMs += d;
                elapsed -= d;
                currentFrame = (currentFrame + 1) % frames.size();
                d = delays.get(currentFrame);
                if (d <= 10) d = 20;
                swapped = true;
            }
            
            // If we are still more than 500 ms behind after catching up,
            // reset the time to 'now' so we don't "fast-forward" on the next tick.
            if (elapsed > 500) {
                lastSwapMs = now;
            }

            if (swapped) {
                if (!RenderSystem.isOnRenderThread()) {
                    // Only queue if not already queued to avoid flooding the main thread
                    if (frameUploadQueued.compareAndSet(false, true)) {
                        Minecraft.getInstance().execute(() -> {
                            try {
                                updateFrame();
                            } finally {
                                frameUploadQueued.set(false);
                            }
                        });
                    }
                } else {
                    updateFrame();
                }
            }
        }
    }

    private void updateFrame() {
        if (closed) return;
        int[] argb = frames.get(currentFrame);
        NativeImage pixels = texture.getPixels();
        if (pixels == null) return;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                CapeLibrary.setPixelArgb(pixels, x, y, argb[y * width + x]);
            }
        }
        texture.upload();
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        texture.close();
    }
}
