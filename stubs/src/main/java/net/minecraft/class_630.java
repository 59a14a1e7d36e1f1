// Stand-in for Minecraft 1.21.11 (intermediary names): only what the mod and the stand-in host call.
package net.minecraft;

import org.joml.Quaternionf;

/** ModelPart: a pivot and a rotation, in model units (16 to a block). */
public class class_630 {
    /** pivotX. */
    public float field_3657;
    /** pivotY. */
    public float field_3656;
    /** pivotZ. */
    public float field_3655;
    /** pitch, radians. */
    public float field_3654;
    /** yaw, radians. */
    public float field_3675;
    /** roll, radians. */
    public float field_3674;

    /** applyTransform: moves to the pivot and turns by the part's rotation. */
    public void method_22703(class_4587 matrices) {
        matrices.method_46416(field_3657 / 16.0F, field_3656 / 16.0F, field_3655 / 16.0F);
        if (field_3654 != 0.0F || field_3675 != 0.0F || field_3674 != 0.0F) {
            matrices.method_22907(new Quaternionf().rotationZYX(field_3674, field_3675, field_3654));
        }
    }
}
