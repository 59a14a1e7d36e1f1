// Stand-in for Minecraft 1.21.11 (intermediary names): only what the mod and the stand-in host call.
package net.minecraft;

import org.joml.Vector3f;

/** VertexConsumer: takes one vertex's elements in turn, position first. */
public interface class_4588 {
    /** vertex: starts a vertex at the given position. */
    class_4588 method_22912(float x, float y, float z);

    /** color, as ARGB. */
    class_4588 method_39415(int argb);

    /** texture: uv in 0..1. */
    class_4588 method_22913(float u, float v);

    /** overlay, packed. */
    class_4588 method_22922(int overlay);

    /** light, packed block and sky light. */
    class_4588 method_60803(int light);

    /** normal. */
    class_4588 method_22914(float x, float y, float z);

    /** vertex through the entry's position matrix. */
    default class_4588 method_56824(class_4587.class_4665 entry, float x, float y, float z) {
        Vector3f p = entry.method_23761().transformPosition(x, y, z, new Vector3f());
        return method_22912(p.x, p.y, p.z);
    }

    /** normal through the entry's normal matrix. */
    default class_4588 method_60831(class_4587.class_4665 entry, float x, float y, float z) {
        Vector3f n = entry.method_23762().transform(x, y, z, new Vector3f()).normalize();
        return method_22914(n.x, n.y, n.z);
    }
}
