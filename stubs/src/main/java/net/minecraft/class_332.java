// Stand-in for Minecraft 1.21.11 (intermediary names): only what the mod and the stand-in host call.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * DrawContext, drawn with Java2D onto the frame the host shows. It also keeps, for the host's
 * checks, the text and the textures that one frame drew.
 */
public class class_332 {
    private final class_310 client;
    private final Graphics2D g;
    private final AffineTransform base;
    private final Matrix3x2fStack matrices = new Matrix3x2fStack(32);
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    private final List<Text> texts = new ArrayList<>();
    private final List<class_2960> textures = new ArrayList<>();
    private final List<Entity> entities = new ArrayList<>();
    private List<class_2561> tooltip;
    private int tooltipX, tooltipY;

    public class_332(class_310 client, Graphics2D g, int scale) {
        this.client = client;
        this.g = g;
        g.scale(scale, scale);
        this.base = g.getTransform();
        g.setFont(class_327.FONT);
    }

    public Matrix3x2fStack method_51448() { return matrices; }

    /** A text as it was drawn, at its left edge. */
    public record Text(String text, int x, int y) {}

    public List<Text> texts() { return texts; }

    public List<class_2960> textures() { return textures; }

    /** An entity preview as it was asked for. */
    public record Entity(class_10017 state, float scale, int x1, int y1, int x2, int y2) {}

    public List<Entity> entities() { return entities; }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        prepare();
        g.setColor(new Color(color, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void method_25290(RenderPipeline pipeline, class_2960 id, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        if (id == null) return;
        textures.add(id);
        BufferedImage img = client.method_1531().method_4619(id).uploaded();
        if (img == null) return;
        float sx = img.getWidth() / (float) textureWidth, sy = img.getHeight() / (float) textureHeight;
        prepare();
        g.drawImage(img, x, y, x + width, y + height, Math.round(u * sx), Math.round(v * sy),
                Math.round((u + width) * sx), Math.round((v + height) * sy), null);
    }

    public void method_25303(class_327 renderer, String text, int x, int y, int color) {
        texts.add(new Text(text, x, y));
        String plain = class_327.strip(text);
        prepare();
        g.setColor(new Color((color & 0xFCFCFC) >> 2 | (color & 0xFF000000), true));
        g.drawString(plain, x + 1, y + 8);
        g.setColor(new Color(color, true));
        g.drawString(plain, x, y + 7);
    }

    public void method_25300(class_327 renderer, String text, int centerX, int y, int color) {
        method_25303(renderer, text, centerX - renderer.method_1727(text) / 2, y, color);
    }

    public void method_27534(class_327 renderer, class_2561 text, int centerX, int y, int color) {
        method_25300(renderer, text.getString(), centerX, y, color);
    }

    public void method_44379(int x1, int y1, int x2, int y2) {
        Vector2f a = matrices.transformPosition(new Vector2f(x1, y1));
        Vector2f b = matrices.transformPosition(new Vector2f(x2, y2));
        Rectangle rect = new Rectangle((int) Math.min(a.x, b.x), (int) Math.min(a.y, b.y),
                (int) Math.abs(b.x - a.x), (int) Math.abs(b.y - a.y));
        Rectangle outer = scissors.peek();
        scissors.push(outer == null ? rect : outer.intersection(rect));
    }

    public void method_44380() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
    }

    public boolean method_58135(int x, int y) {
        Rectangle clip = scissors.peek();
        return clip == null || clip.contains(x, y);
    }

    /** Deferred to the end of the frame, over everything else. */
    public void method_51434(class_327 renderer, List<class_2561> lines, int x, int y) {
        tooltip = lines;
        tooltipX = x;
        tooltipY = y;
    }

    /**
     * Entity preview: the front of the cape that the render state's skin gives, or, with an
     * elytra on the chest, the elytra's region of that texture, in the box, each region at its own
     * proportions and narrowed by the body's turn.
     */
    public void method_70856(class_10017 state, float scale, Vector3f translation, Quaternionf rotation,
                             Quaternionf cameraAngle, int x1, int y1, int x2, int y2) {
        // Unlike the game, which renders the whole entity model in the box, this stub only records
        // the request and draws a flat texture region of the cape. It ignores translation,
        // rotation and cameraAngle, and draws nothing unless the state is a player's with a cape
        // texture.
        entities.add(new Entity(state, scale, x1, y1, x2, y2));
        if (!(state instanceof class_10055 player) || player.field_53520 == null || player.field_53520.comp_1627() == null) return;
        class_2960 cape = player.field_53520.comp_1627().comp_3627();
        int regionU = player.elytra ? 22 : 1, regionV = player.elytra ? 0 : 1;
        int regionW = player.elytra ? 24 : 10, regionH = player.elytra ? 22 : 16;
        float turn = Math.abs((float) Math.cos(Math.toRadians(player.field_53446)));
        int w = Math.max(1, Math.round(scale * regionW / 16f * turn)), h = Math.round(scale * regionH / 16f);
        int x = (x1 + x2) / 2 - w / 2, y = (y1 + y2) / 2 - h / 2;
        matrices.pushMatrix();
        matrices.translate(x, y);
        matrices.scale(w / (float) regionW, h / (float) regionH);
        method_25290(class_10799.field_56883, cape, 0, 0, regionU, regionV, regionW, regionH, 64, 32);
        matrices.popMatrix();
    }

    /** Draws the deferred tooltip, as the game does once the screen is drawn. */
    public void drawDeferredTooltip(class_327 renderer) {
        if (tooltip == null || tooltip.isEmpty()) return;
        matrices.identity();
        scissors.clear();
        int w = 0;
        for (class_2561 line : tooltip) w = Math.max(w, renderer.method_1727(line.getString()));
        int x = tooltipX + 12, y = tooltipY - 12, h = tooltip.size() * 10;
        // The background is one flat fill with no border, where the game's tooltip also draws a
        // frame around it.
        method_25294(x - 3, y - 3, x + w + 3, y + h + 1, 0xF0100010);
        for (class_2561 line : tooltip) {
            method_25303(renderer, line.getString(), x, y, 0xFFFFFFFF);
            y += 10;
        }
        tooltip = null;
    }

    private void prepare() {
        g.setTransform(base);
        g.setClip(scissors.peek());
        Matrix3x2f m = matrices;
        g.transform(new AffineTransform(m.m00, m.m01, m.m10, m.m11, m.m20, m.m21));
    }
}
