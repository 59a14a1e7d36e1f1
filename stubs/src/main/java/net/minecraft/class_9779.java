// Stand-in for Minecraft 1.21.11 (intermediary names): only what the mod and the stand-in host call.
package net.minecraft;

/**
 * RenderTickCounter. In the game an interface with a dynamic implementation; here one class the
 * host moves forward each frame with {@link #advance(long)}.
 */
public class class_9779 {
    private static final long TICK_NANOS = 50_000_000L; // 20 ticks a second
    private static final int MAX_TICKS = 10;
    private long tickStart = -1;
    private float tickProgress;

    /**
     * Stand-in only: moves the clock to the given System.nanoTime() value and returns how many
     * whole ticks are due (at most 10; a longer stall drops the rest, as the game does).
     */
    public int advance(long nowNanos) {
        if (tickStart < 0) {
            tickStart = nowNanos;
            tickProgress = 0;
            return 0;
        }
        long due = (nowNanos - tickStart) / TICK_NANOS;
        tickStart += due * TICK_NANOS;
        tickProgress = (float) (nowNanos - tickStart) / TICK_NANOS;
        return (int) Math.min(due, MAX_TICKS);
    }

    /** getTickProgress: how far the current frame is between the last tick and the next (0..1). */
    public float method_60637(boolean ignoreFreeze) {
        return tickProgress;
    }
}
