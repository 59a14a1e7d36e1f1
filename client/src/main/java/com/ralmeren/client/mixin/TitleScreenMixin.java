/*
 * Adds a square cape button to class_442 once its method_25426 finishes, and clicking it opens
 * CapeSelectionScreen with the title screen as parent. It first looks for a button labelled with
 * "realm" or "mod", then for one with "option", and takes that button's height and row. Otherwise
 * it uses a fixed row. Its X sits left of centre unless that is too near the edge or overlaps a
 * visible button, in which case it moves to a fixed slot right of centre. The widget is registered
 * through ScreenAccessor.
 */
package com.ralmeren.client.mixin;

import com.ralmeren.client.cape.CapeManager;
import com.ralmeren.client.gui.CapeSelectionScreen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_442;
import net.minecraft.class_6382;
import net.minecraft.class_7919;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds a cape catalog button to the title screen, beside the Realms, Mods or Options button,
 * matching the style of the button on the pause menu.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_442.class)
public class TitleScreenMixin {

    @Inject(method = "method_25426", at = @At("TAIL"))
    private void ralmeren$addCapeButton(CallbackInfo ci) {
        class_442 screen = (class_442) (Object) this;

        int buttonSize = 20;
        // Default row when no button matches: a quarter of field_22790 plus 96, e.g. 240 / 4 + 48
        // + 48 = 156.
        int targetY = screen.field_22790 / 4 + 48 + 48;

        // Try to find a target button (Realms or Mods) to sit beside
        class_339 existingButton = null;
        for (class_364 child : screen.method_25396()) {
            if (child instanceof class_339 btn) {
                String name = btn.method_25369().getString().toLowerCase();
                // Lower-cased labels are matched, and the first "realm" or "mod" button in child
                // order is taken.
                if (name.contains("realm") || name.contains("mod")) {
                    existingButton = btn;
                    break;
                }
            }
        }

        // This second pass runs only when neither label was found, so an "option" button is used
        // only as a fallback.
        if (existingButton == null) {
            for (class_364 child : screen.method_25396()) {
                if (child instanceof class_339 btn && btn.method_25369().getString().toLowerCase().contains("option")) {
                    existingButton = btn;
                    break;
                }
            }
        }

        if (existingButton != null) {
            // The matched button's height sets both sides of the square, and its Y keeps the two
            // on one row.
            buttonSize = existingButton.method_25364();
            targetY = existingButton.method_46427();
        }

        // Calculate X on the Left of that button
        int targetX = (screen.field_22789 / 2) - 100 - buttonSize - 4;

        // Safety: If window is too small, put it on the right instead
        if (targetX < 10) targetX = (screen.field_22789 / 2) + 100 + 4;

        // Prevent overlapping with other visible widgets on the left
        for (class_364 child : screen.method_25396()) {
            // Only buttons with field_22764 set are tested, and one overlap is enough to move to
            // the right-hand slot. For example, with field_22789 = 320 and size 20, the left X is
            // 160 - 100 - 20 - 4 = 36 and the right X is 160 + 100 + 4 = 264.
            if (child instanceof class_339 btn && btn.field_22764) {
                if (ralmeren$isOverlapping(targetX, targetY, buttonSize, buttonSize,
                        btn.method_46426(), btn.method_46427(), btn.method_25368(), btn.method_25364())) {
                    targetX = (screen.field_22789 / 2) + 100 + 4;
                    break;
                }
            }
        }

        class_2960 icon = class_2960.method_60655("ralmeren", "textures/gui/cape_icon.png");
        
        class_339 btnWidget = new class_339(targetX, targetY, buttonSize, buttonSize, class_2561.method_43470("")) {
            @Override
            protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
                // The icon region is fixed at 20x20 from a 20x20 texture, while the border below
                // uses the widget's actual width and height.
                CapeManager.drawTexture(context, icon, method_46426(), method_46427(), 0, 0, 20, 20, 20, 20);
                // The border is opaque white while method_49606 is true, and opaque grey
                // otherwise.
                int borderColor = this.method_49606() ? 0xFFFFFFFF : 0xFFAAAAAA;
                int x = method_46426(); int y = method_46427();
                int x2 = x + method_25368(); int y2 = y + method_25364();
                // Top, bottom, left and right edges are each a one-pixel fill inside the widget's
                // bounds.
                context.method_25294(x, y, x2, y + 1, borderColor);
                context.method_25294(x, y2 - 1, x2, y2, borderColor);
                context.method_25294(x, y, x + 1, y2, borderColor);
                context.method_25294(x2 - 1, y, x2, y2, borderColor);
            }

            @Override
            public boolean method_25402(class_11909 click, boolean doubled) {
                // Only method_74245 equal to 0 combined with method_49606 opens the catalog, after
                // method_25354 is given the client's method_1483. Other clicks go to the
                // superclass.
                if (click.method_74245() == 0 && this.method_49606()) {
                    method_25354(class_310.method_1551().method_1483());
                    class_310.method_1551().method_1507(new CapeSelectionScreen(screen));
                    return true;
                }
                return super.method_25402(click, doubled);
            }

            @Override
            protected void method_47399(class_6382 builder) { this.method_37021(builder); }
        };

        // The tooltip is the only visible text, since the button's own message is empty.
        btnWidget.method_47400(class_7919.method_47407(class_2561.method_43470("Capes Catalog")));
        ((ScreenAccessor) screen).ralmeren$addDrawableChild(btnWidget);
    }

    private static boolean ralmeren$isOverlapping(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Edges that only touch do not count as overlap, e.g. x1 = 36, w1 = 20 against x2 = 56
        // gives 56 > 56, which is false.
        return x1 < x2 + w2 && x1 + w1 > x2 && y1 < y2 + h2 && y1 + h1 > y2;
    }
}
