// Stand-in for Minecraft 1.21.11 (intermediary names): only what the mod and the stand-in host call.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

/** RenderPipelines. */
public final class class_10799 {
    public static final RenderPipeline field_56883 = new RenderPipeline("gui_textured");

    private class_10799() {}
}
