package com.ralmeren.client.network;

import com.ralmeren.Ralmeren;
import com.ralmeren.client.cape.CapeManager;
import com.google.gson.JsonElement;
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

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_746;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls the backend for currently-equipped capes (all players) every 30 s.
 * Also sends our local player's equipped cape to the backend.
 */
@Environment(EnvType.CLIENT)
public final class CapeNetwork {

    /**
     * Shared by every logger call in this class; the tag is "ralmeren/network".
     */
    private static final Logger logger = LoggerFactory.getLogger("ralmeren/network");
    /**
     * Player UUID to cape id. It is read from AbstractClientPlayerEntityMixin while the poll
     * thread fills a new map, which then replaces this one whole.
     */
    private static volatile Map<UUID, String> capes = Map.of();
    /**
     * One client serves both the periodic fetch and the equipped-cape sync.
     */
    private static final HttpClient httpClient = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .build();

    /**
     * Null until startPolling runs, and each call to startPolling shuts it down and replaces it
     * with a new executor.
     */
    private static ScheduledExecutorService scheduler;

    private CapeNetwork() {}

    public static void startPolling() {
        if (scheduler != null) scheduler.shutdownNow();
        // Create the scheduler
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ralmeren-cape-poll");
            // A daemon thread, so the poll never keeps the JVM alive on exit.
            t.setDaemon(true);
            return t;
        });

        // Schedule the fetch task to run every 30 seconds (with initial 5s delay)
        scheduler.scheduleAtFixedRate(CapeNetwork::fetchCapes, 5, 30, TimeUnit.SECONDS);
    }

    /** Send the local player's equipped cape to the backend. */
    public static void syncEquippedCape() {
        // The blocking send runs on the common pool, not on the caller's thread.
        CompletableFuture.runAsync(() -> {
            try {
                class_746 player = class_310.method_1551().field_1724;
                // With no local player there is no UUID to send, so the sync is skipped and
                // nothing is logged.
                if (player == null) return;

                String uuid = player.method_5667().toString();
                String capeId = CapeManager.getEquippedCapeId();

                // Example: a capeId of "red" gives the body {"capeId":"red"}.
                String json = "{\"capeId\":\"" + capeId + "\"}";

                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(Ralmeren.API_BASE + "/v1/players/" + uuid + "/cape"))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
                        .build();

                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

                // Only 200 counts as success; any other status, including other 2xx codes, is
                // logged as a warning.
                if (response.statusCode() == 200) {
                    logger.info("Equipped cape synchronized: {}", capeId);
                } else {
                    logger.warn("Equipped cape sync responded with status: {}", response.statusCode());
                }
            } catch (Exception e) {
                // Everything is caught here, so a failure is logged rather than left inside the
                // discarded future.
                logger.error("Failed to send equipped cape", e);
            }
        });
    }

    private static void fetchCapes() {
        // Every failure is swallowed because an exception escaping a scheduleAtFixedRate task
        // would cancel all later runs.
        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(Ralmeren.API_BASE + "/v1/players/capes"))
                    .GET()
                    .build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() == 200) {
                // This expects a JSON object that maps UUID strings to cape id strings.
                JsonObject json =
                        JsonParser.parseString(response.body()).getAsJsonObject();

                // A new map replaces the old one, so players missing from this response lose
                // their cape. A non-200 response leaves the previous map in place.
                Map<UUID, String> fresh = new HashMap<>();

                for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                    try {
                        // A key that is not a valid UUID is skipped on its own and does not stop
                        // the loop.
                        UUID uuid = UUID.fromString(entry.getKey());
                        String capeId = entry.getValue().getAsString();
                        fresh.put(uuid, capeId);
                    } catch (IllegalArgumentException ignored) {
                    }
                }
                capes = fresh;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns null for players with no known cape, and for everyone before the first poll
     * completes, 5 s after startPolling.
     */
    public static String getCape(UUID uuid) {
        return capes.get(uuid);
    }
}
