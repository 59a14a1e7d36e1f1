// Stand-in for Minecraft 1.21.11 (intermediary names): only what the mod and the stand-in host call.
package net.minecraft;

import java.util.function.Consumer;

/** TextFieldWidget: one line of text, typed while focused. */
public class class_342 extends class_339 {
    private final class_327 renderer;
    private String text = "";
    private int maxLength = 32;
    private boolean drawsBackground = true;
    private Consumer<String> changedListener;

    public class_342(class_327 renderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
        this.renderer = renderer;
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) method_1852(text);
    }

    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (changedListener != null) changedListener.accept(this.text);
    }

    public String method_1882() { return text; }

    public void method_1863(Consumer<String> listener) { this.changedListener = listener; }

    public void method_1858(boolean drawsBackground) { this.drawsBackground = drawsBackground; }

    public void method_1862(boolean visible) { this.field_22764 = visible; }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        return field_22764 && method_25405(click.comp_4798(), click.comp_4799());
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        // Appends only at the end, with no cursor or selection, and lets the section sign through,
        // which the game's field turns away; the game inserts at the cursor.
        if (!typing() || chr < ' ' || chr == 127 || text.length() >= maxLength) return false;
        method_1852(text + chr);
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Only backspace is handled, always removing the last character; the game's field also
        // handles delete, cursor keys, selection and clipboard shortcuts.
        if (!typing() || keyCode != 259 || text.isEmpty()) return false;
        method_1852(text.substring(0, text.length() - 1));
        return true;
    }

    private boolean typing() { return field_22764 && field_22763 && method_25370(); }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = method_46426(), y = method_46427();
        if (drawsBackground) {
            context.method_25294(x - 1, y - 1, x + field_22758 + 1, y + field_22759 + 1, method_25370() ? 0xFFFFFFFF : 0xFFA0A0A0);
            context.method_25294(x, y, x + field_22758, y + field_22759, 0xFF000000);
        }
        int textX = drawsBackground ? x + 4 : x, textY = drawsBackground ? y + (field_22759 - 8) / 2 : y;
        context.method_25303(renderer, text + (method_25370() ? "_" : ""), textX, textY, 0xFFE0E0E0);
    }

    @Override
    protected void method_47399(class_6382 builder) { method_37021(builder); }
}
