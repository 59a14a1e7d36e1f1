// Stand-in for Minecraft 1.21.11 (intermediary names): only what the mod and the stand-in host call.
package net.minecraft;

import java.awt.Font;
import java.awt.font.FontRenderContext;

/** TextRenderer: a 9-pixel line over a Java2D font; section-sign format codes take no room. */
public class class_327 {
    public static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 8);
    private static final FontRenderContext CONTEXT = new FontRenderContext(null, false, false);
    public final int field_2000 = 9;

    public int method_1727(String text) {
        String plain = strip(text);
        return plain.isEmpty() ? 0 : (int) Math.ceil(FONT.getStringBounds(plain, CONTEXT).getWidth());
    }

    /** The text without its section-sign format codes. */
    public static String strip(String text) { return text.replaceAll("\u00a7.", ""); }
}
