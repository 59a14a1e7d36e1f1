// Stand-in for Minecraft 1.21.11 (intermediary names): only what the mod and the stand-in host call.
package net.minecraft;

/** RenderLayer: how submitted vertices are drawn; here its name and texture. */
public class class_1921 {
    private final String name;
    private final class_2960 texture;

    public class_1921(String name, class_2960 texture) {
        this.name = name;
        this.texture = texture;
    }

    /** Stand-in only: the layer's name, for the host. */
    public String name() { return name; }

    /** Stand-in only: the texture the layer draws with, for the host. */
    public class_2960 texture() { return texture; }

    @Override
    public String toString() { return name + "[" + texture + "]"; }
}
