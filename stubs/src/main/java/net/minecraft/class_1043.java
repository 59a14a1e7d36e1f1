// Stand-in for Minecraft 1.21.11 (intermediary names): only what the mod and the stand-in host call.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.util.function.Supplier;

/** NativeImageBackedTexture: a texture over an image, uploaded on method_4524. */
public class class_1043 extends class_1044 {
    private class_1011 image;

    /** The name only labels the texture in the game's debug output. */
    public class_1043(Supplier<String> name, class_1011 image) {
        this.image = image;
        method_4524();
    }

    public class_1011 method_4525() { return image; }

    public void method_4524() {
        BufferedImage src = image.image();
        BufferedImage copy = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
        copy.setData(src.getData());
        uploaded = copy;
    }

    @Override
    public void close() {
        if (image != null) image.close();
        image = null;
        super.close();
    }
}
