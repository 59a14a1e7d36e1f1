/*
 * A clickable widget that draws its texture stretched over its bounds, adds a translucent white
 * overlay while hovered, and draws its message centred. It runs a Runnable on a primary click. The
 * texture is either one of two ralmeren GUI textures or one passed by the caller. The two shorter
 * constructors funnel into the texture constructor, which falls back to the normal texture when
 * given null.
 */
package com.ralmeren.client.gui;

import com.ralmeren.client.cape.CapeManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6382;

@Environment(EnvType.CLIENT)
public class CapeButton extends class_339 {
    public static final class_2960 NORMAL_TEXTURE = class_2960.method_60655("ralmeren", "textures/gui/button_normal.png");
    public static final class_2960 ADD_TEXTURE = class_2960.method_60655("ralmeren", "textures/gui/button_add.png");

    private final Runnable action;
    private final class_2960 texture;

    public CapeButton(int x, int y, int w, int h, class_2561 msg, Runnable action) {
        this(x, y, w, h, msg, action, false);
    }

    public CapeButton(int x, int y, int w, int h, class_2561 msg, Runnable action, boolean isAdd) {
        this(x, y, w, h, msg, action, isAdd ? ADD_TEXTURE : NORMAL_TEXTURE);
    }

    public CapeButton(int x, int y, int w, int h, class_2561 msg, Runnable action, class_2960 texture) {
        super(x, y, w, h, msg);
        this.action = action;
        this.texture = texture != null ? texture : NORMAL_TEXTURE;
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Only a click whose button value is 0 while hovered triggers the button. The sound
        // manager is passed to method_25354 before the action runs, and returning true consumes
        // the event. Any other click falls through to the superclass.
        if (click.method_74245() == 0 && this.method_49606()) {
            this.method_25354(class_310.method_1551().method_1483());
            action.run();
            return true;
        }
        return super.method_25402(click, doubled);
    }

    @Override
    protected void method_48579(class_332 g, int mx, int my, float pt) {
        // Source size and texture size both equal the widget size, so the whole texture is scaled
        // onto the widget bounds at any width or height.
        CapeManager.drawTexture(g, texture, this.method_46426(), this.method_46427(), 0, 0, this.method_25368(), this.method_25364(), this.method_25368(), this.method_25364());
        if (this.method_49606()) {
            g.method_25294(this.method_46426(), this.method_46427(), this.method_46426() + this.method_25368(), this.method_46427() + this.method_25364(), 0x22FFFFFF);
        }
        // Text is white when field_22763 is set and grey otherwise.
        int color = this.field_22763 ? 0xFFFFFFFF : 0xFFA0A0A0;
        // (height - 8) / 2 centres the text for an 8-pixel line, so a 20-high button draws its
        // text at y + 6.
        g.method_27534(class_310.method_1551().field_1772, this.method_25369(), this.method_46426() + this.method_25368() / 2, this.method_46427() + (this.method_25364() - 8) / 2, color);
    }

    @Override
    protected void method_47399(class_6382 narrationElementOutput) {
        this.method_37021(narrationElementOutput);
    }
}
