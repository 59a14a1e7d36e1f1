// Stand-in for Minecraft 1.21.11 (intermediary names): only what the mod and the stand-in host call.
package net.minecraft;

/** Element. */
public interface class_364 {
    default boolean method_25402(class_11909 click, boolean doubled) { return false; }

    default boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) { return false; }

    default boolean method_25404(int keyCode, int scanCode, int modifiers) { return false; }

    default boolean method_25400(char chr, int modifiers) { return false; }

    default boolean method_25405(double mouseX, double mouseY) { return false; }

    default void method_25365(boolean focused) {}

    default boolean method_25370() { return false; }
}
