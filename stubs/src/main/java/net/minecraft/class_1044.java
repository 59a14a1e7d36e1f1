// Stand-in for Minecraft 1.21.11 (intermediary names): only what the mod and the stand-in host call.
package net.minecraft;

import java.awt.image.BufferedImage;

/** AbstractTexture: the host draws what was last uploaded. */
public abstract class class_1044 implements AutoCloseable {
    protected BufferedImage uploaded;

    public BufferedImage uploaded() { return uploaded; }

    @Override
    public void close() {
        uploaded = null;
    }
}
