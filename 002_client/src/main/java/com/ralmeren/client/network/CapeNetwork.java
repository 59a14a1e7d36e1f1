/*
 * Keeps a client-side map from player UUID to cape ID in step with a remote HTTP API, and reports
 * the local player's own equipped cape to it. start() creates a single daemon thread that runs
 * pollCapes five seconds later and then every 30 seconds. Each successful poll builds a new map
 * and swaps it into a volatile field, so getCapeId callers on other threads see either the old map
 * or the new one whole. syncEquippedCape runs independently of the poll on a common-pool task.
 * Until start() has run and a poll has succeeded, getCapeId returns null for everyone.
 */
package com.ralmeren.client.network;

import com.ralmeren.Ralmeren;
import com.ralmeren.client.cape.CapeLibrary;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles server communication for multiplayer awareness:
 * - Sends the player's equipped cape to the server
 * - Polls for other players' equipped capes periodically
 * - Caches cape IDs per player
 */
public final class CapeNetwork {

    private static final Logger LOGGER = LoggerFactory.getLogger("ralmeren/network");
    /**
     * Always replaced whole and never changed in place, so the volatile write alone publishes each
     * new map to readers. It starts empty, so every lookup returns null before the first
     * successful poll.
     */
    private static volatile Map<UUID, String> capeIds = Map.of();
    /**
     * Shared by the sync and poll requests, with HTTP/1.1 forced for both.
     */
    private static final HttpClient httpClient = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .build();
    private static ScheduledExecutorService scheduler;

    private CapeNetwork() {}

    public static void start() {
        // Calling start() again cancels the previous schedule, so only one poll loop runs at a
        // time.
        if (scheduler != null) scheduler.shutdownNow();
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ralmeren-cape-poll");
            // A daemon thread does not keep the JVM alive at exit.
            t.setDaemon(true);
            return t;
        });
        // pollCapes catches every Exception itself. This matters because an exception escaping a
        // fixed-rate task would cancel all later runs.
        scheduler.scheduleAtFixedRate(CapeNetwork::pollCapes, 5, 30, TimeUnit.SECONDS);
    }

    /**
     * Sends the local player's equipped cape ID to the server.
     */
    public static void syncEquippedCape() {
        // The blocking send below runs off the caller's thread.
        CompletableFuture.runAsync(() -> {
            try {
                LocalPlayer player = Minecraft.getInstance().player;
                // With no local player, for example outside a world, there is nothing to sync.
                if (player == null) return;

                String playerUuid = player.getUUID().toString();
                String capeId = CapeLibrary.equippedCapeId();
                // Built by string concatenation, so a cape ID of red gives the body
                // {"capeId":"red"}.
                String json = "{\"capeId\":\"" + capeId + "\"}";

                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(Ralmeren.API_BASE + "/v1/players/" + playerUuid + "/cape"))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
                        .build();

                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
                // Only status 200 counts as success. Any other status is logged and not retried.
                if (response.statusCode() == 200) {
                    LOGGER.info("Equipped cape synchronized: {}", capeId);
                } else {
                    LOGGER.warn("Equipped cape sync responded with status: {}", response.statusCode());
                }
            } catch (Exception e) {
                LOGGER.error("Failed to send equipped cape", e);
            }
        });
    }

    /**
     * Polls the server for all players' equipped capes and replaces the cache with the result.
     */
    private static void pollCapes() {
        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(Ralmeren.API_BASE + "/v1/players/capes"))
                    .GET()
                    .build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() == 200) {
                // Expects one JSON object whose keys are UUID strings and whose values are cape
                // IDs.
                JsonObject data = JsonParser.parseString(response.body()).getAsJsonObject();
                Map<UUID, String> fresh = new HashMap<>();
                for (var entry : data.entrySet()) {
                    // Only keys that are not UUIDs are skipped one by one. Any other failure in
                    // this loop reaches the outer catch and leaves the previous map in place.
                    try {
                        UUID playerUuid = UUID.fromString(entry.getKey());
                        String capeId = entry.getValue().getAsString();
                        fresh.put(playerUuid, capeId);
                    } catch (IllegalArgumentException e) {
                        // Skip invalid UUIDs
                    }
                }
                // Players missing from the response lose their cached cape here.
                capeIds = fresh;
            }
        } catch (Exception e) {
            // Silent fail for polling errors
        }
    }

    /**
     * Returns the cape ID for a player, or null if none is cached.
     */
    public static String getCapeId(UUID playerUuid) {
        return capeIds.get(playerUuid);
    }
}
