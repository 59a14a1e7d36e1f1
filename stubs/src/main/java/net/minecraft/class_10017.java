// Stand-in for Minecraft 1.21.11 (intermediary names): only what the mod and the stand-in host call.
package net.minecraft;

/** EntityRenderState: what an entity renderer draws from, filled before each frame. */
public class class_10017 {
    /** x: the entity's position this frame. */
    public double field_53325;
    /** y. */
    public double field_53326;
    /** z. */
    public double field_53327;
}
