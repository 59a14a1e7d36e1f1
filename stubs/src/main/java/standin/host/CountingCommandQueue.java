// Stand-in for Minecraft 1.21.11's render command queue, for the stand-in host: runs each custom
// command as it is submitted against a vertex consumer that counts vertices, and keeps each
// submitted render layer's texture.
package standin.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.class_11659;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;

public final class CountingCommandQueue implements class_11659 {
    private final List<class_2960> textures = new ArrayList<>();
    private final Counter counter = new Counter();

    @Override
    public void method_73483(class_4587 matrices, class_1921 layer, class_11660 renderer) {
        textures.add(layer.texture());
        renderer.render(matrices.method_23760(), counter);
    }

    /** Vertices written since the last reset. */
    public int vertices() { return counter.vertices; }

    /** The textures of the layers submitted since the last reset, in order. */
    public List<class_2960> textures() { return Collections.unmodifiableList(textures); }

    public void reset() {
        textures.clear();
        counter.vertices = 0;
    }

    // Counts each vertex as its position arrives; the other elements go nowhere.
    private static final class Counter implements class_4588 {
        private int vertices;

        @Override
        public class_4588 method_22912(float x, float y, float z) {
            vertices++;
            return this;
        }

        @Override
        public class_4588 method_39415(int argb) { return this; }

        @Override
        public class_4588 method_22913(float u, float v) { return this; }

        @Override
        public class_4588 method_22922(int overlay) { return this; }

        @Override
        public class_4588 method_60803(int light) { return this; }

        @Override
        public class_4588 method_22914(float x, float y, float z) { return this; }
    }
}
