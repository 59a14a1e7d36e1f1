// Stand-in for Minecraft 1.21.11 (intermediary names): only what the mod and the stand-in host call.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** RenderLayers: the render layers by kind, one per texture. */
public final class class_12249 {
    private static final Map<class_2960, class_1921> ENTITY_SOLID = new HashMap<>();

    /** entitySolid: opaque entity geometry with the given texture (what the game's cape uses). */
    public static class_1921 method_75982(class_2960 texture) {
        return ENTITY_SOLID.computeIfAbsent(texture, t -> new class_1921("entity_solid", t));
    }
}
