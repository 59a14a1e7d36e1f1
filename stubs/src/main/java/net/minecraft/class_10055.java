// Stand-in for Minecraft 1.21.11 (intermediary names): only what the mod and the stand-in host call.
package net.minecraft;

/**
 * PlayerEntityRenderState. In the game the living and biped fields sit in the states between this
 * one and class_10017; here they sit on the player state itself.
 */
public class class_10055 extends class_10017 {
    /** bodyYaw, in degrees (LivingEntityRenderState). */
    public float field_53446;
    /** isInWater (LivingEntityRenderState). */
    public boolean field_53458;
    /** isInSneakingPose (BipedEntityRenderState). */
    public boolean field_53410;
    /** id: the entity's network id. */
    public int field_53528;
    /** skinTextures. */
    public class_8685 field_53520;
    /** Stand-in only: an elytra on the chest (the game keeps the chest item stack instead). */
    public boolean elytra;
}
