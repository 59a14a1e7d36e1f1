// Stand-in for Minecraft 1.21.11 (intermediary names): only what the mod and the stand-in host call.
package net.minecraft;

/** ScreenTexts. */
public final class class_5244 {
    public static final class_2561 field_24335 = class_2561.method_43470("Cancel");

    private class_5244() {}
}
