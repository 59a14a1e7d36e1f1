// Stand-in for Minecraft 1.21.11 (intermediary names): only what the mod and the stand-in host call.
package net.minecraft;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/** Entity. */
public abstract class class_1297 {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private final int id = NEXT_ID.incrementAndGet();
    private final UUID uuid;
    private float yaw;
    private float pitch;
    private double x, y, z;

    protected class_1297(UUID uuid) { this.uuid = uuid; }

    public int method_5628() { return id; }

    public UUID method_5667() { return uuid; }

    public float method_36454() { return yaw; }

    public float method_36455() { return pitch; }

    public void method_36456(float yaw) { this.yaw = yaw; }

    public void method_36457(float pitch) { this.pitch = pitch; }

    public double method_23317() { return x; }

    public double method_23318() { return y; }

    public double method_23321() { return z; }

    public void method_5814(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Fixed at 1.8 for every entity here; the game derives it from the entity's dimensions, which
     * vary with type and pose.
     */
    public float method_17682() { return 1.8F; }
}
