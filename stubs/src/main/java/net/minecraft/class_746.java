// Stand-in for Minecraft 1.21.11 (intermediary names): only what the mod and the stand-in host call.
package net.minecraft;

import java.util.UUID;

/** ClientPlayerEntity: the local player. */
public class class_746 extends class_742 {
    public class_746(String name, UUID uuid) { super(name, uuid); }
}
