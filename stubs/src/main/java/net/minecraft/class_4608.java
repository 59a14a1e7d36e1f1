// Stand-in for Minecraft 1.21.11 (intermediary names): only what the mod and the stand-in host call.
package net.minecraft;

/** OverlayTexture. */
public final class class_4608 {
    /** DEFAULT_UV: overlay u 0 (no white flash), v 10 (no hurt tint), packed as u | v << 16. */
    public static final int field_21444 = 10 << 16;
}
