// Stand-in for Minecraft 1.21.11 (intermediary names): only what the mod and the stand-in host call.
package net.minecraft;

import org.joml.Quaternionf;

/** CapeFeatureRenderer: draws a player's cape as one flat box hanging from the shoulders. */
public class class_972 {
    private static final float PX = 1.0F / 16.0F;
    private final class_591 model;

    public class_972(class_591 model) {
        this.model = model;
    }

    /** getContextModel (FeatureRenderer). */
    public class_591 method_17165() {
        return model;
    }

    /** render: nothing without a cape; else the cape box behind the body, tilted out as the player walks. */
    public void method_4177(class_4587 matrices, class_11659 queue, int light, class_10055 state, float limbAngle, float limbDistance) {
        if (state.field_53520 == null || state.field_53520.comp_1627() == null) return;
        class_2960 texture = state.field_53520.comp_1627().comp_3627();
        matrices.method_22903();
        model.method_63512().method_22703(matrices);
        model.field_3391.method_22703(matrices);
        matrices.method_46416(0.0F, 0.0F, 2.0F * PX);
        float tilt = (float) Math.toRadians(6.0F + 30.0F * Math.min(1.0F, Math.abs(limbDistance)));
        matrices.method_22907(new Quaternionf().rotationX(tilt));
        queue.method_73483(matrices, class_12249.method_75982(texture), (entry, vertices) -> box(entry, vertices, light));
        matrices.method_22909();
    }

    // The 10x16x1 box from the back plane outwards, on the cape texture's usual regions (64x32).
    private static void box(class_4587.class_4665 e, class_4588 v, int light) {
        float l = 5 * PX, r = -5 * PX, t = 0, b = 16 * PX, in = 0, out = PX;
        // outer face (+z) and inner face (-z)
        quad(e, v, light, 0, 0, 1, l, t, out, 1, 1, l, b, out, 1, 17, r, b, out, 11, 17, r, t, out, 11, 1);
        quad(e, v, light, 0, 0, -1, l, t, in, 22, 1, r, t, in, 12, 1, r, b, in, 12, 17, l, b, in, 22, 17);
        // sides: the player's right (-x) and left (+x)
        quad(e, v, light, -1, 0, 0, r, t, out, 11, 1, r, b, out, 11, 17, r, b, in, 12, 17, r, t, in, 12, 1);
        quad(e, v, light, 1, 0, 0, l, t, in, 0, 1, l, b, in, 0, 17, l, b, out, 1, 17, l, t, out, 1, 1);
        // top (-y) and bottom (+y)
        quad(e, v, light, 0, -1, 0, l, t, in, 1, 0, l, t, out, 1, 1, r, t, out, 11, 1, r, t, in, 11, 0);
        quad(e, v, light, 0, 1, 0, l, b, out, 11, 1, l, b, in, 11, 0, r, b, in, 21, 0, r, b, out, 21, 1);
    }

    // Four corners as x, y, z, u, v (u and v in texture pixels).
    private static void quad(class_4587.class_4665 e, class_4588 v, int light, float nx, float ny, float nz, float... c) {
        for (int i = 0; i < 20; i += 5) {
            v.method_56824(e, c[i], c[i + 1], c[i + 2]).method_39415(0xFFFFFFFF).method_22913(c[i + 3] / 64.0F, c[i + 4] / 32.0F)
                    .method_22922(class_4608.field_21444).method_60803(light).method_60831(e, nx, ny, nz);
        }
    }
}
