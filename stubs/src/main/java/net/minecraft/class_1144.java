// Stand-in for Minecraft 1.21.11 (intermediary names): only what the mod and the stand-in host call.
package net.minecraft;

/** SoundManager: the stand-in host plays no sound. */
public final class class_1144 {
}
