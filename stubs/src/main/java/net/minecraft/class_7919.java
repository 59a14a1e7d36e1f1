// Stand-in for Minecraft 1.21.11 (intermediary names): only what the mod and the stand-in host call.
package net.minecraft;

/** Tooltip. */
public final class class_7919 {
    private final class_2561 text;

    private class_7919(class_2561 text) { this.text = text; }

    public static class_7919 method_47407(class_2561 text) { return new class_7919(text); }

    public class_2561 text() { return text; }
}
