// Stand-in for Fabric: only what the mod and the stand-in host call.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.minecraft.class_310;

public final class ClientTickEvents {
    public static final Event<EndTick> END_CLIENT_TICK = new Event<>();

    private ClientTickEvents() {}

    @FunctionalInterface
    public interface EndTick { void onEndTick(class_310 client); }
}
