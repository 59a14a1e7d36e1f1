// Stand-in for Minecraft 1.21.11 (intermediary names): only what the mod and the stand-in host call.
package net.minecraft;

/** Item. */
public class class_1792 implements class_1935 {
    private final String name;

    public class_1792(String name) { this.name = name; }

    @Override
    public class_1792 method_8389() { return this; }

    @Override
    public String toString() { return name; }
}
