// Stand-in for Minecraft 1.21.11 (intermediary names): only what the mod and the stand-in host call.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Screen: its children, drawables and selectable children, focus, and click, scroll and key dispatch. */
public abstract class class_437 implements class_4068, class_364 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    public int field_22789;
    public int field_22790;
    protected class_327 field_22793;
    private final List<class_364> children = new ArrayList<>();
    private final List<class_4068> drawables = new ArrayList<>();
    private final List<class_6379> selectables = new ArrayList<>();
    private class_364 focused;

    protected class_437(class_2561 title) { this.field_22785 = title; }

    /** Sets the screen's client and scaled size, then builds its widgets again. */
    public void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        children.clear();
        drawables.clear();
        selectables.clear();
        focused = null;
        method_25426();
    }

    protected void method_25426() {}

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_4068 drawable : new ArrayList<>(drawables)) drawable.method_25394(context, mouseX, mouseY, delta);
    }

    public List<? extends class_364> method_25396() { return children; }

    protected <T extends class_364 & class_4068 & class_6379> T method_37063(T child) {
        drawables.add(child);
        return method_25429(child);
    }

    protected <T extends class_364 & class_6379> T method_25429(T child) {
        children.add(child);
        selectables.add(child);
        return child;
    }

    protected void method_37066(class_364 child) {
        children.remove(child);
        if (child instanceof class_4068 drawable) drawables.remove(drawable);
        if (child instanceof class_6379 selectable) selectables.remove(selectable);
        if (focused == child) focused = null;
    }

    public void method_25395(class_364 element) {
        if (focused == element) return;
        if (focused != null) focused.method_25365(false);
        focused = element;
        if (element != null) element.method_25365(true);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        for (class_364 child : new ArrayList<>(children)) {
            if (child.method_25402(click, doubled)) {
                if (children.contains(child)) method_25395(child);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        for (class_364 child : new ArrayList<>(children)) {
            if (child.method_25405(mouseX, mouseY) && child.method_25401(mouseX, mouseY, horizontal, vertical)) return true;
        }
        return false;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Escape always closes here, without the game's shouldCloseOnEsc check, and Tab or the
        // arrow keys move no focus as they do in the game; other keys go only to the focused
        // child.
        if (keyCode == 256) {
            method_25419();
            return true;
        }
        return focused != null && focused.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        return focused != null && focused.method_25400(chr, modifiers);
    }

    public void method_25419() { field_22787.method_1507(null); }

    public class_2561 method_25440() { return field_22785; }
}
