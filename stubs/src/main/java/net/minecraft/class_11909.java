// Stand-in for Minecraft 1.21.11 (intermediary names): only what the mod and the stand-in host call.
package net.minecraft;

/** Click: scaled position and mouse button. */
public record class_11909(double comp_4798, double comp_4799, int comp_4800) {
    public int method_74245() { return comp_4800; }
}
