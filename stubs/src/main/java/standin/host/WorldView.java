// Stand-in for Minecraft 1.21.11's world rendering: lists each player with its cape and runs the
// cape feature renderer (class_972) for it, showing what was submitted.
package standin.host;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_10055;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_490;
import net.minecraft.class_591;
import net.minecraft.class_742;
import net.minecraft.class_972;
import net.minecraft.class_10799;

public final class WorldView {
    /** One player as the last frame drew it: its cape texture (null for none) and the cape's vertices. */
    public record Shown(String name, class_2960 cape, int vertices) {}

    private final class_972 capeRenderer = new class_972(new class_591());
    private final CountingCommandQueue queue = new CountingCommandQueue();
    private List<Shown> shown = List.of();

    public List<Shown> shown() { return shown; }

    public void draw(class_310 client, class_332 context, int width, int height) {
        context.method_25294(0, 0, width, height, 0xFF6F9FD8);
        context.method_25294(0, height * 2 / 3, width, height, 0xFF5A8F3C);
        List<Shown> now = new ArrayList<>();
        int y = 10;
        for (class_742 player : client.players()) {
            class_10055 state = (class_10055) class_490.extractRenderState(player);
            queue.reset();
            capeRenderer.method_4177(new class_4587(), queue, 0xF000F0, state, 0, 0);
            class_2960 cape = state.field_53520.comp_1627() == null ? null : state.field_53520.comp_1627().comp_3627();
            now.add(new Shown(player.name(), cape, queue.vertices()));
            if (cape != null) context.method_25290(class_10799.field_56883, cape, 10, y, 1, 1, 10, 16, 64, 32);
            context.method_25303(client.field_1772, player.name() + ": " + (cape == null ? "no cape" : cape + ", " + queue.vertices() + " vertices"),
                    26, y + 4, 0xFFFFFFFF);
            y += 20;
        }
        shown = now;
    }
}
