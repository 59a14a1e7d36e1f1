// Stand-in for Minecraft 1.21.11 (intermediary names): only what the mod and the stand-in host call.
package com.mojang.blaze3d.pipeline;

public final class RenderPipeline {
    private final String name;

    public RenderPipeline(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
