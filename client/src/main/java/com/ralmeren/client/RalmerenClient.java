/*
 * Hooks cape handling into the client lifecycle: CapeManager is initialised once the client has
 * started, shut down while it stops, and ticked at the end of every client tick. CapeNetwork
 * polling is started directly during mod initialisation instead of waiting for the started event.
 */
package com.ralmeren.client;

import com.ralmeren.client.cape.CapeManager;
import com.ralmeren.client.network.CapeNetwork;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

@Environment(EnvType.CLIENT)
public final class RalmerenClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        ClientLifecycleEvents.CLIENT_STARTED.register(client -> CapeManager.init());
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> CapeManager.shutdown());
        ClientTickEvents.END_CLIENT_TICK.register(client -> CapeManager.tick());

        CapeNetwork.startPolling();
    }
}
