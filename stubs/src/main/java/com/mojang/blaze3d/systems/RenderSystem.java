// Stand-in for Minecraft 1.21.11 (intermediary names): only what the mod and the stand-in host call.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private static volatile Thread renderThread;

    private RenderSystem() {}

    /** The host names the thread that draws frames. */
    public static void initRenderThread() { renderThread = Thread.currentThread(); }

    public static boolean isOnRenderThread() { return Thread.currentThread() == renderThread; }
}
