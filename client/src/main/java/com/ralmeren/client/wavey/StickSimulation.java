package com.ralmeren.client.wavey;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The cape as a chain of points joined by sticks of fixed length, hanging from the shoulders.
 * Positions are in the body's model space: x to the player's left, y down, z out of the back,
 * one block to a unit.
 */
@Environment(EnvType.CLIENT)
public class StickSimulation {
    public static final int POINTS = 17; // 16 sticks, one a pixel of cape
    public static final float LENGTH = 16 / 16f;
    public static final float THICKNESS = 1 / 16f;
    private static final float STICK = LENGTH / (POINTS - 1);
    // The cape's centre line stays behind the back plane (z = 2px) by half its thickness
    private static final float BACK_Z = 2 / 16f + THICKNESS / 2;

    private static final long STEP_NANOS = 50_000_000L; // 20 steps a second
    private static final int MAX_STEPS = 10;
    private static final int ITERATIONS = 8;
    private static final float GRAVITY = 0.04f;
    private static final float WATER_GRAVITY = 0.01f;
    private static final float DAMPING = 0.9f;
    private static final float WATER_DAMPING = 0.7f;
    private static final float PUSH = 0.3f; // share of the player's motion that pushes the cape back
    private static final float SNEAK_LEAN = 0.5f; // radians the body leans forward when sneaking
    private static final double TELEPORT = 4.0; // a move longer than this in one step is a jump, not motion

    // Current positions, and the positions one step earlier (velocity and interpolation)
    private final float[] x = new float[POINTS];
    private final float[] y = new float[POINTS];
    private final float[] z = new float[POINTS];
    private final float[] prevX = new float[POINTS];
    private final float[] prevY = new float[POINTS];
    private final float[] prevZ = new float[POINTS];

    private boolean started;
    private long lastNanos;
    private long accumulated;
    private double stepPosX, stepPosY, stepPosZ;
    private float stepYaw;
    private boolean sneaking;
    private boolean inWater;

    public StickSimulation() {
        for (int i = 0; i < POINTS; i++) {
            y[i] = prevY[i] = i * STICK;
            z[i] = prevZ[i] = BACK_Z;
        }
    }

    /**
     * Feeds the player's state at the given time and runs the steps that are due since the last
     * call. Returns how many steps ran.
     */
    public int update(double posX, double posY, double posZ, float bodyYaw, boolean sneaking, boolean inWater, long nowNanos) {
        this.sneaking = sneaking;
        this.inWater = inWater;
        if (!started) {
            started = true;
            lastNanos = nowNanos;
            stepPosX = posX;
            stepPosY = posY;
            stepPosZ = posZ;
            stepYaw = bodyYaw;
            return 0;
        }
        accumulated += Math.max(0, nowNanos - lastNanos);
        lastNanos = nowNanos;
        int steps = (int) (accumulated / STEP_NANOS);
        if (steps == 0) return 0;
        accumulated -= steps * STEP_NANOS;
        if (steps > MAX_STEPS) {
            // A long stall: run a few steps and drop the rest
            steps = MAX_STEPS;
            accumulated = 0;
        }

        // The world motion since the last step, shared over the due steps
        double dx = (posX - stepPosX) / steps, dy = (posY - stepPosY) / steps, dz = (posZ - stepPosZ) / steps;
        if (dx * dx + dy * dy + dz * dz > TELEPORT * TELEPORT) dx = dy = dz = 0;
        float turn = (float) Math.toRadians(wrapDegrees(bodyYaw - stepYaw)) / steps;

        // Into model space: facing (-sin yaw, 0, cos yaw) is -z, the player's left is +x
        double yaw = Math.toRadians(bodyYaw);
        double sin = Math.sin(yaw), cos = Math.cos(yaw);
        float forward = (float) (-dx * sin + dz * cos);
        float left = (float) (dx * cos + dz * sin);
        for (int i = 0; i < steps; i++) step(left, (float) -dy, -forward, turn);

        stepPosX = posX;
        stepPosY = posY;
        stepPosZ = posZ;
        stepYaw = bodyYaw;
        return steps;
    }

    // One fixed step: motion is the body's move in model space, turn the body's yaw change
    private void step(float motionX, float motionY, float motionZ, float turn) {
        float lean = sneaking ? SNEAK_LEAN : 0;
        float g = inWater ? WATER_GRAVITY : GRAVITY;
        float damping = inWater ? WATER_DAMPING : DAMPING;
        // Gravity as the leaning body sees it, plus the push opposite the body's motion
        float ax = -motionX * PUSH;
        // Falling lifts the cape at most until it floats, never over the head
        float ay = g * (float) Math.cos(lean) - Math.min(motionY * PUSH, g);
        float az = -g * (float) Math.sin(lean) - motionZ * PUSH;

        for (int i = 1; i < POINTS; i++) {
            float nx = x[i] + (x[i] - prevX[i]) * damping + ax;
            float ny = y[i] + (y[i] - prevY[i]) * damping + ay;
            float nz = z[i] + (z[i] - prevZ[i]) * damping + az;
            prevX[i] = x[i];
            prevY[i] = y[i];
            prevZ[i] = z[i];
            x[i] = nx;
            y[i] = ny;
            z[i] = nz;
        }
        prevX[0] = x[0];
        prevY[0] = y[0];
        prevZ[0] = z[0];

        // The body turned: points that kept their place swing the other way around its axis
        if (turn != 0) {
            float s = (float) Math.sin(turn), c = (float) Math.cos(turn);
            for (int i = 1; i < POINTS; i++) {
                float px = x[i], pz = z[i];
                x[i] = px * c - pz * s;
                z[i] = px * s + pz * c;
            }
        }

        for (int n = 0; n < ITERATIONS; n++) {
            for (int i = 1; i < POINTS; i++) restoreStick(i);
            for (int i = 1; i < POINTS; i++) z[i] = Math.max(z[i], BACK_Z);
        }
        // Last pass from the shoulders down: every stick exactly its length
        for (int i = 1; i < POINTS; i++) placeBelow(i);
    }

    // Moves the stick's ends so it has its length again; the shoulder end never moves
    private void restoreStick(int i) {
        float dx = x[i] - x[i - 1], dy = y[i] - y[i - 1], dz = z[i] - z[i - 1];
        float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (length < 1e-6f) {
            y[i] = y[i - 1] + STICK;
            return;
        }
        float off = (length - STICK) / length;
        if (i == 1) {
            x[i] -= dx * off;
            y[i] -= dy * off;
            z[i] -= dz * off;
        } else {
            x[i - 1] += dx * off * 0.5f;
            y[i - 1] += dy * off * 0.5f;
            z[i - 1] += dz * off * 0.5f;
            x[i] -= dx * off * 0.5f;
            y[i] -= dy * off * 0.5f;
            z[i] -= dz * off * 0.5f;
        }
    }

    // Puts point i at the stick's length from point i - 1, in the same direction, behind the back plane
    private void placeBelow(int i) {
        float dx = x[i] - x[i - 1], dy = y[i] - y[i - 1], dz = z[i] - z[i - 1];
        float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (length < 1e-6f) {
            dx = 0;
            dy = 1;
            dz = 0;
            length = 1;
        }
        float scale = STICK / length;
        x[i] = x[i - 1] + dx * scale;
        y[i] = y[i - 1] + dy * scale;
        z[i] = z[i - 1] + dz * scale;
        if (z[i] >= BACK_Z) return;
        // Slide along the back plane instead: fix z there and share the rest of the length over x and y
        float flatZ = BACK_Z - z[i - 1];
        float rest = (float) Math.sqrt(Math.max(0, STICK * STICK - flatZ * flatZ));
        float flat = (float) Math.sqrt(dx * dx + dy * dy);
        float fx = flat < 1e-6f ? 0 : dx / flat, fy = flat < 1e-6f ? 1 : dy / flat;
        x[i] = x[i - 1] + fx * rest;
        y[i] = y[i - 1] + fy * rest;
        z[i] = BACK_Z;
    }

    private static float wrapDegrees(float degrees) {
        float d = degrees % 360;
        if (d >= 180) d -= 360;
        if (d < -180) d += 360;
        return d;
    }

    public int getPointCount() {
        return POINTS;
    }

    // Point i between the last step and the current one
    public float getX(int i, float delta) {
        return prevX[i] + (x[i] - prevX[i]) * delta;
    }

    public float getY(int i, float delta) {
        return prevY[i] + (y[i] - prevY[i]) * delta;
    }

    public float getZ(int i, float delta) {
        return prevZ[i] + (z[i] - prevZ[i]) * delta;
    }
}
