// Stand-in for Minecraft 1.21.11 (intermediary names): only what the mod and the stand-in host call.
package net.minecraft;

/** ClickableWidget. */
public abstract class class_339 implements class_4068, class_364, class_6379 {
    protected int field_22758;
    protected int field_22759;
    public boolean field_22763 = true;
    public boolean field_22764 = true;
    private int x, y;
    private class_2561 message;
    private class_7919 tooltip;
    private boolean hovered;
    private boolean focused;

    public class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.field_22758 = width;
        this.field_22759 = height;
        this.message = message;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (!field_22764) return;
        hovered = context.method_58135(mouseX, mouseY) && mouseX >= x && mouseY >= y
                && mouseX < x + field_22758 && mouseY < y + field_22759;
        method_48579(context, mouseX, mouseY, delta);
        if (hovered && tooltip != null) context.method_51434(class_310.method_1551().field_1772, java.util.List.of(tooltip.text()), mouseX, mouseY);
    }

    protected abstract void method_48579(class_332 context, int mouseX, int mouseY, float delta);

    protected abstract void method_47399(class_6382 builder);

    /**
     * Empty in this stub, so nothing is narrated; the game's version adds the widget's message and
     * usage hints to the builder.
     */
    protected void method_37021(class_6382 builder) {}

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        if (field_22763 && field_22764 && click.method_74245() == 0 && method_25405(click.comp_4798(), click.comp_4799())) {
            method_25354(class_310.method_1551().method_1483());
            method_25348(click, doubled);
            return true;
        }
        return false;
    }

    public void method_25348(class_11909 click, boolean doubled) {}

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return field_22763 && field_22764 && mouseX >= x && mouseY >= y && mouseX < x + field_22758 && mouseY < y + field_22759;
    }

    /** Plays the click sound; the stand-in host has no sound. */
    public void method_25354(class_1144 soundManager) {}

    public boolean method_49606() { return hovered; }

    public int method_46426() { return x; }

    public int method_46427() { return y; }

    public void method_46421(int x) { this.x = x; }

    public void method_46419(int y) { this.y = y; }

    public int method_25368() { return field_22758; }

    public int method_25364() { return field_22759; }

    public void method_55445(int width, int height) {
        this.field_22758 = width;
        this.field_22759 = height;
    }

    public class_2561 method_25369() { return message; }

    public void method_47400(class_7919 tooltip) { this.tooltip = tooltip; }

    @Override
    public void method_25365(boolean focused) { this.focused = focused; }

    @Override
    public boolean method_25370() { return focused; }
}
