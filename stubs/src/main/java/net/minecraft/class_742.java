// Stand-in for Minecraft 1.21.11 (intermediary names): only what the mod and the stand-in host call.
package net.minecraft;

import java.util.UUID;

/** AbstractClientPlayerEntity: a player the client shows, with the default skin and no cape of its own. */
public class class_742 extends class_1657 {
    public class_742(String name, UUID uuid) { super(name, uuid); }

    public class_8685 method_52814() {
        class_12079.class_12080 body = new class_12079.class_12080(class_2960.method_60655("minecraft", "textures/entity/player/wide/steve.png"), "");
        return new class_8685(body, null, null, class_7920.field_41123, true);
    }
}
