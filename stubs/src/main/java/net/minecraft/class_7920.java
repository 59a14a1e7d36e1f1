// Stand-in for Minecraft 1.21.11 (intermediary names): only what the mod and the stand-in host call.
package net.minecraft;

/** PlayerSkinType / model. */
public enum class_7920 { field_41122, field_41123 }
