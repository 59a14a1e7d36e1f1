// Stand-in for Minecraft 1.21.11 (intermediary names): only what the mod and the stand-in host call.
package net.minecraft;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/** TextureManager: resource textures from the class path's assets, dynamic ones as registered. */
public class class_1060 {
    private final Map<class_2960, class_1044> textures = new HashMap<>();

    public class_1044 method_4619(class_2960 id) {
        return textures.computeIfAbsent(id, class_1060::loadResource);
    }

    public void method_4616(class_2960 id, class_1044 texture) {
        class_1044 old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public void method_4615(class_2960 id) {
        class_1044 old = textures.remove(id);
        if (old != null) old.close();
    }

    private static class_1044 loadResource(class_2960 id) {
        String path = "assets/" + id.method_12836() + "/" + id.method_12832();
        try (InputStream in = class_1060.class.getClassLoader().getResourceAsStream(path)) {
            if (in != null) return new class_1043(id::toString, class_1011.method_4309(in));
        } catch (Exception e) {
            System.err.println("Failed to load texture " + id + ": " + e);
        }
        // Missing texture: the game's magenta and black checks.
        class_1011 missing = new class_1011(16, 16, false);
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 16; x++)
                missing.method_61941(x, y, ((x < 8) ^ (y < 8)) ? 0xFFF800F8 : 0xFF000000);
        return new class_1043(id::toString, missing);
    }
}
