// Stand-in for Minecraft 1.21.11 (intermediary names): only what the mod and the stand-in host call.
package net.minecraft;

/** NarrationMessageBuilder: narration is not spoken by the stand-in host. */
public interface class_6382 {
}
