// Stand-in for Minecraft 1.21.11 (intermediary names): only what the mod and the stand-in host call.
package net.minecraft;

/** Text. */
public interface class_2561 {
    String getString();

    static class_2561 method_43470(String text) { return () -> text; }
}
