// Stand-in for Fabric: only what the mod and the stand-in host call.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.minecraft.class_310;

public final class ClientLifecycleEvents {
    public static final Event<ClientStarted> CLIENT_STARTED = new Event<>();
    public static final Event<ClientStopping> CLIENT_STOPPING = new Event<>();

    private ClientLifecycleEvents() {}

    @FunctionalInterface
    public interface ClientStarted { void onClientStarted(class_310 client); }

    @FunctionalInterface
    public interface ClientStopping { void onClientStopping(class_310 client); }
}
