/*
 * A clickable widget that stretches a texture over its whole bounds, adds a faint white overlay on
 * hover, and centers its label, running a Runnable when clicked. The three constructors chain into
 * the last one: the boolean form picks the add or normal texture, and a null texture falls back to
 * the normal one.
 */
package com.ralmeren.client.gui;

import com.ralmeren.client.cape.CapeLibrary;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class CustomTexturedButton extends AbstractWidget {

    public static final Identifier BUTTON_NORMAL_TEX = Identifier.fromNamespaceAndPath("ralmeren",
            "textures/gui/button_normal.png");

    public static final Identifier BUTTON_ADD_TEX = Identifier.fromNamespaceAndPath("ralmeren",
            "textures/gui/button_add.png");

    /**
     * May be null, in which case clicks still play the sound but do nothing else.
     */
    private final Runnable onPressAction;
    private final Identifier texture;

    public CustomTexturedButton(int x, int y, int width, int height, Component message, Runnable onPress) {
        this(x, y, width, height, message, onPress, false);
    }

    public CustomTexturedButton(int x, int y, int width, int height, Component message, Runnable onPress,
            boolean primary) {
        this(x, y, width, height, message, onPress, primary ? BUTTON_ADD_TEX : BUTTON_NORMAL_TEX);
    }

    public CustomTexturedButton(int x, int y, int width, int height, Component message, Runnable onPress,
            Identifier texture) {
        super(x, y, width, height, message);
        this.onPressAction = onPress;
        this.texture = texture != null ? texture : BUTTON_NORMAL_TEX;
    }

    public void onClick(MouseButtonEvent click, boolean doubled) {
        if (this.onPressAction != null) {
            this.onPressAction.run();
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        // isValidClickButton decides which mouse buttons count. The click sound plays before the
        // action runs.
        if (this.isValidClickButton(click.buttonInfo()) && this.isMouseOver(click.x(), click.y())) {
            this.playDownSound(Minecraft.getInstance().getSoundManager());
            this.onClick(click, doubled);
            return true;
        }
        return super.mouseClicked(click, doubled);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
        this.defaultButtonNarrationText(narrationElementOutput);
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor gui, int mouseX, int mouseY, float partialTick) {
        // The source size passed equals the widget size, so the whole image is scaled to fit the
        // widget exactly.
        CapeLibrary.drawTexture(gui, texture, this.getX(), this.getY(), 0, 0,
                this.getWidth(), this.getHeight(), this.getWidth(), this.getHeight());

        if (this.isHovered()) {
            gui.fill(this.getX(), this.getY(), this.getX() + this.getWidth(), this.getY() + this.getHeight(),
                    0x22FFFFFF);
        }

        // The label is grey when the widget is inactive. The y offset centers an 8 px line of
        // text, so a 20 px button puts it 6 px down.
        int textColor = this.active ? 0xFFFFFFFF : 0xFFA0A0A0;
        gui.centeredText(Minecraft.getInstance().font, this.getMessage(),
                this.getX() + this.getWidth() / 2,
                this.getY() + (this.getHeight() - 8) / 2,
                textColor);
    }

}
