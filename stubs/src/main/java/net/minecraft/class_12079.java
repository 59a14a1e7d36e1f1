// Stand-in for Minecraft 1.21.11 (intermediary names): only what the mod and the stand-in host call.
package net.minecraft;

/** ClientAsset. */
public interface class_12079 {
    /** ClientAsset.Texture. */
    interface class_12081 extends class_12079 {
        class_2960 comp_3627();
    }

    /** ClientAsset.DownloadedTexture: a registered texture and where it came from. */
    record class_12080(class_2960 comp_3627, String comp_4878) implements class_12081 {}
}
