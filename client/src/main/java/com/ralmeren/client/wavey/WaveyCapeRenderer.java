package com.ralmeren.client.wavey;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4587;
import net.minecraft.class_4588;

/**
 * Draws the simulated cape: one strip per segment between points, with its outer and inner faces,
 * its two sides, and the bottom edge under the last segment, on the 64x32 cape texture.
 */
@Environment(EnvType.CLIENT)
public class WaveyCapeRenderer {
    private static final float HALF_WIDTH = 5 / 16f;
    private static final float HALF_THICKNESS = StickSimulation.THICKNESS / 2;
    private static final int WHITE = 0xFFFFFFFF;

    // inWater is part of the caller's signature; the simulation already slows the cape in water
    public static void render(class_4587.class_4665 entry, class_4588 vertexConsumer, int light, int overlay,
                              StickSimulation simulation, boolean inWater, float tickDelta) {
        float delta = Math.max(0, Math.min(1, tickDelta));
        int points = simulation.getPointCount();
        int segments = points - 1;
        float[][] p = new float[points][];
        for (int i = 0; i < points; i++) {
            p[i] = new float[] {simulation.getX(i, delta), simulation.getY(i, delta), simulation.getZ(i, delta)};
        }

        // Each point's outward normal: the mean of its segments' normals (width axis x along-strip)
        float[][] n = new float[points][];
        float[][] segmentNormal = new float[segments][];
        for (int i = 0; i < segments; i++) segmentNormal[i] = outward(p[i], p[i + 1]);
        for (int i = 0; i < points; i++) {
            float[] a = segmentNormal[Math.max(0, i - 1)], b = segmentNormal[Math.min(segments - 1, i)];
            n[i] = normalize(a[0] + b[0], a[1] + b[1], a[2] + b[2], a);
        }

        Emitter e = new Emitter(entry, vertexConsumer, light, overlay);
        for (int i = 0; i < segments; i++) {
            float v0 = 1 + 16f * i / segments, v1 = 1 + 16f * (i + 1) / segments;
            float[] a = p[i], b = p[i + 1], na = n[i], nb = n[i + 1];
            // Corners: L is the player's left (+x), R the right; out is away from the body
            float[] aLOut = corner(a, HALF_WIDTH, na, HALF_THICKNESS), aROut = corner(a, -HALF_WIDTH, na, HALF_THICKNESS);
            float[] aLIn = corner(a, HALF_WIDTH, na, -HALF_THICKNESS), aRIn = corner(a, -HALF_WIDTH, na, -HALF_THICKNESS);
            float[] bLOut = corner(b, HALF_WIDTH, nb, HALF_THICKNESS), bROut = corner(b, -HALF_WIDTH, nb, HALF_THICKNESS);
            float[] bLIn = corner(b, HALF_WIDTH, nb, -HALF_THICKNESS), bRIn = corner(b, -HALF_WIDTH, nb, -HALF_THICKNESS);

            // Outer face: the cape's front region (1..11), as seen from behind the player
            e.vertex(aLOut, 1, v0, na, 1);
            e.vertex(bLOut, 1, v1, nb, 1);
            e.vertex(bROut, 11, v1, nb, 1);
            e.vertex(aROut, 11, v0, na, 1);
            // Inner face: the back region (12..22)
            e.vertex(aLIn, 22, v0, na, -1);
            e.vertex(aRIn, 12, v0, na, -1);
            e.vertex(bRIn, 12, v1, nb, -1);
            e.vertex(bLIn, 22, v1, nb, -1);
            // Right side (11..12) and left side (0..1)
            float[] right = {-1, 0, 0}, left = {1, 0, 0};
            e.vertex(aROut, 11, v0, right, 1);
            e.vertex(bROut, 11, v1, right, 1);
            e.vertex(bRIn, 12, v1, right, 1);
            e.vertex(aRIn, 12, v0, right, 1);
            e.vertex(aLIn, 0, v0, left, 1);
            e.vertex(bLIn, 0, v1, left, 1);
            e.vertex(bLOut, 1, v1, left, 1);
            e.vertex(aLOut, 1, v0, left, 1);

            if (i == segments - 1) {
                // Bottom edge (11..21 x 0..1), facing along the last segment
                float[] down = normalize(b[0] - a[0], b[1] - a[1], b[2] - a[2], new float[] {0, 1, 0});
                e.vertex(bLOut, 11, 1, down, 1);
                e.vertex(bLIn, 11, 0, down, 1);
                e.vertex(bRIn, 21, 0, down, 1);
                e.vertex(bROut, 21, 1, down, 1);
            }
        }
    }

    // Normal of a segment facing away from the body: width axis (1,0,0) crossed with its direction
    private static float[] outward(float[] a, float[] b) {
        float[] d = normalize(b[0] - a[0], b[1] - a[1], b[2] - a[2], new float[] {0, 1, 0});
        return normalize(0, -d[2], d[1], new float[] {0, 0, 1});
    }

    private static float[] corner(float[] point, float side, float[] normal, float out) {
        return new float[] {point[0] + side + normal[0] * out, point[1] + normal[1] * out, point[2] + normal[2] * out};
    }

    private static float[] normalize(float x, float y, float z, float[] fallback) {
        float length = (float) Math.sqrt(x * x + y * y + z * z);
        if (length < 1e-6f) return fallback;
        return new float[] {x / length, y / length, z / length};
    }

    // Writes vertices with the entry's matrices, white, and the given light and overlay
    private static final class Emitter {
        private final class_4587.class_4665 entry;
        private final class_4588 consumer;
        private final int light;
        private final int overlay;

        Emitter(class_4587.class_4665 entry, class_4588 consumer, int light, int overlay) {
            this.entry = entry;
            this.consumer = consumer;
            this.light = light;
            this.overlay = overlay;
        }

        // u and v in texture pixels; sign flips the normal for the inner face
        void vertex(float[] pos, float u, float v, float[] normal, float sign) {
            consumer.method_56824(entry, pos[0], pos[1], pos[2])
                    .method_39415(WHITE)
                    .method_22913(u / 64f, v / 32f)
                    .method_22922(overlay)
                    .method_60803(light)
                    .method_60831(entry, normal[0] * sign, normal[1] * sign, normal[2] * sign);
        }
    }
}
