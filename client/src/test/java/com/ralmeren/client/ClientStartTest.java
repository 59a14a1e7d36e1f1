/*
 * Checks what starting and stopping the client do: the catalog loads its nine capes, other
 * players' capes are polled from the backend and shown on them in a world, and the equipped cape
 * is saved to config/ralmeren.json on stop and read back on start.
 */
package com.ralmeren.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralmeren.client.cape.CapeManager;
import com.ralmeren.client.network.CapeNetwork;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ClientStartTest {
    /**
     * The UUID given to Notch in the players list TestGame.start sets.
     */
    static final UUID NOTCH = UUID.fromString("11111111-1111-1111-1111-111111111111");

    @BeforeAll
    static void start() throws Exception {
        TestGame.start();
    }

    @Test
    void loadFillsTheCatalogAndStartsPollingOtherPlayersCapes() {
        assertEquals(9, CapeManager.getCapes().size());
        assertEquals("Crimson", CapeManager.getCape("official_red").name());
        // Unknown and null ids both give null rather than an exception.
        assertNull(CapeManager.getCape("missing"));
        assertNull(CapeManager.getCape(null));
        // Polling runs in the background, so until keeps drawing frames until Notch's entry
        // arrives.
        TestGame.until(() -> "steve_wave".equals(CapeNetwork.getCape(NOTCH)));
    }

    @Test
    void otherPlayersShowTheirPolledCapes() {
        TestGame.reset();
        TestGame.clickText("Singleplayer");
        TestGame.until(() -> TestGame.client.worldView().shown().get(1).cape() != null);
        assertEquals("Notch", TestGame.client.worldView().shown().get(1).name());
        // Index 1 is Notch and index 2 the next listed player; each shows the texture of its
        // polled cape.
        assertEquals(CapeManager.getCape("steve_wave").texture(), TestGame.client.worldView().shown().get(1).cape());
        assertEquals(CapeManager.getCape("alex_flicker").texture(), TestGame.client.worldView().shown().get(2).cape());
        TestGame.reset();
    }

    @Test
    void stopSavesTheEquippedCapeAndStartReadsItBack() throws Exception {
        CapeManager.applyCape(CapeManager.getCape("official_red"));
        // The test fires the lifecycle events itself; stopping writes the equipped id, and the
        // file is then overwritten so that starting can only get steve_wave from disk.
        ClientLifecycleEvents.CLIENT_STOPPING.fire(e -> e.onClientStopping(TestGame.client));
        Path saved = Path.of("config", "ralmeren.json");
        assertTrue(Files.readString(saved).contains("official_red"));
        Files.writeString(saved, "{\"equippedCapeId\":\"steve_wave\"}");
        ClientLifecycleEvents.CLIENT_STARTED.fire(e -> e.onClientStarted(TestGame.client));
        assertEquals("steve_wave", CapeManager.getEquippedCapeId());
        TestGame.until(() -> CapeManager.getAnimatedCape(CapeManager.getCape("alex_flicker").texture()) != null);
    }
}
