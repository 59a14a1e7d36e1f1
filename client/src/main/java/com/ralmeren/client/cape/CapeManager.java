/*
 * Keeps the client's cape state in static fields: the catalog fetched from the API, the equipped
 * id saved in a config file, the selected id, and the textures for capes and player heads. init
 * reads the saved id and starts the catalog load; loadCatalog fetches and parses JSON off the
 * render thread, then builds the records and registers their textures on the render thread before
 * swapping the list and running the reload listeners. tick advances the animated GIF textures, and
 * shutdown saves the equipped id and closes them. The catalog is an immutable list replaced whole,
 * so a reader sees either the old list or the new one.
 */
package com.ralmeren.client.cape;

import com.ralmeren.Ralmeren;
import com.ralmeren.client.network.CapeNetwork;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The capes catalog as the Ralmeren API lists it, the equipped and selected capes, their
 * textures, and the drawing helpers the screens share.
 */
@Environment(EnvType.CLIENT)
public final class CapeManager {

    private static final Logger logger = LoggerFactory.getLogger("ralmeren/capes");
    /**
     * One client serves every request here, pinned to HTTP/1.1 rather than negotiating HTTP/2.
     */
    private static final HttpClient httpClient = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .build();
    /** Wavey capes are always on: no screen of this version offers a switch. */
    private static final boolean WAVEY_CAPES = true;

    /**
     * Never edited in place, only swapped for a new immutable copy, so callers of getCapes can
     * iterate without locking; volatile makes each swap visible across threads.
     */
    private static volatile List<CapeInfo> capes = List.of();
    /**
     * Null means nothing is equipped; it persists under the key equippedCapeId.
     */
    private static volatile String equippedCapeId;
    private static volatile String selectedId;
    /** Set when a cape was equipped before a player existed to send it for. */
    private static volatile boolean syncPending;
    /**
     * Copy-on-write, so a listener may add or remove listeners while forEach is iterating over
     * them.
     */
    private static final List<Runnable> reloadListeners = new CopyOnWriteArrayList<>();
    /** Animated textures by name; a texture's name is its id as a string. */
    private static final Map<String, AnimatedCape> animated = new ConcurrentHashMap<>();
    /**
     * Ids queued by releaseTexture, unregistered together in clearPreviews.
     */
    private static final Set<class_2960> previews = ConcurrentHashMap.newKeySet();
    /**
     * Head ids by player name; the entry is stored before its image arrives, so each name is
     * requested once, even when that request fails.
     */
    private static final Map<String, class_2960> heads = new ConcurrentHashMap<>();

    private CapeManager() {}

    public static void init() {
        // Read before the load starts, so the equipped id is known while the catalog is still
        // empty.
        equippedCapeId = readEquippedId();
        loadCatalog();
    }

    public static void shutdown() {
        saveEquippedId();
        // Every animation is closed before the map is emptied, so a later tick has nothing left to
        // advance.
        animated.values().forEach(AnimatedCape::close);
        animated.clear();
    }

    public static void tick() {
        // Animated frames change only when this runs.
        animated.values().forEach(AnimatedCape::tick);
    }

    /** Loads the catalog from the API in the background; the listeners run once it is in. */
    public static void loadCatalog() {
        // Runs on the common pool, so the blocking send ties up a worker thread rather than the
        // caller.
        CompletableFuture.runAsync(() -> {
            try {
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(Ralmeren.API_BASE + "/v1/capes"))
                        .GET()
                        .build();
                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
                // On a non-200 reply the old catalog stays and the listeners do not run.
                if (response.statusCode() != 200) {
                    logger.warn("Cape catalog responded with status: {}", response.statusCode());
                    return;
                }
                List<JsonObject> entries = new ArrayList<>();
                // A body that is not a JSON array of objects throws here, is logged below, and
                // leaves the catalog as it was.
                for (JsonElement element : JsonParser.parseString(response.body()).getAsJsonArray()) {
                    entries.add(element.getAsJsonObject());
                }
                // Building the records registers textures, so that part is deferred to the render
                // thread.
                runOnRenderThread(() -> {
                    List<CapeInfo> loaded = new ArrayList<>();
                    for (JsonObject entry : entries) loaded.add(toCape(entry));
                    // The list is swapped before the listeners run, so each of them sees the new
                    // catalog.
                    capes = List.copyOf(loaded);
                    reloadListeners.forEach(Runnable::run);
                });
            } catch (Exception e) {
                logger.error("Failed to load the cape catalog", e);
            }
        });
    }

    /** One listed cape, its image registered as a texture: a GIF animated, anything else still. */
    private static CapeInfo toCape(JsonObject entry) {
        // The texture id comes from the cape id: "My Cape!" gives ralmeren:capes/my_cape_.
        String id = entry.get("id").getAsString();
        class_2960 texture = textureId("capes/", id);
        String image = text(entry, "imageBase64");
        if (image != null) {
            // "R0lG" is "GIF" in base64.
            if (image.startsWith("R0lG")) {
                // The texture id's string becomes the key in the animated map, which
                // getAnimatedCape then looks up.
                AnimatedCape anim = loadAnimated(texture.toString(), image);
                // When decoding fails, nothing is registered under this id, yet the cape is still
                // listed with it.
                if (anim != null) class_310.method_1551().method_1531().method_4616(texture, anim.getTexture());
            } else {
                class_1043 still = loadStatic(image);
                if (still != null) class_310.method_1551().method_1531().method_4616(texture, still);
            }
        }
        // Absent fields default to community false, color 0xFFFFFFFF, and null for the text
        // fields.
        return new CapeInfo(id, text(entry, "displayName"), texture,
                entry.has("community") && entry.get("community").getAsBoolean(),
                entry.has("color") ? entry.get("color").getAsInt() : 0xFFFFFFFF,
                text(entry, "creator"), text(entry, "visibility"), text(entry, "attribution"), text(entry, "status"));
    }

    /** A texture id under the folder, from a name made fit for an id's path. */
    private static class_2960 textureId(String folder, String name) {
        // Lowercases the name, then replaces each character outside a-z, 0-9, slash, dot,
        // underscore and hyphen with an underscore; distinct names can therefore collide on one
        // id.
        return class_2960.method_60655("ralmeren", folder + name.toLowerCase().replaceAll("[^a-z0-9/._-]", "_"));
    }

    private static String text(JsonObject entry, String key) {
        JsonElement value = entry.get(key);
        // An absent key and a JSON null both give null; an object or array value makes getAsString
        // throw.
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    public static void addReloadListener(Runnable listener) {
        // Listeners run on the render thread after each successful catalog load; rename and
        // deleteCape never run them.
        reloadListeners.add(listener);
    }

    public static void removeReloadListener(Runnable listener) {
        reloadListeners.remove(listener);
    }

    public static List<CapeInfo> getCapes() {
        // The current immutable list, empty until the first load succeeds.
        return capes;
    }

    /** Null for a null or unknown id. */
    public static CapeInfo getCape(String id) {
        // A linear scan in which the first match wins if the API lists an id twice.
        if (id == null) return null;
        for (CapeInfo cape : capes) {
            if (cape.id().equals(id)) return cape;
        }
        return null;
    }

    public static String getEquippedCapeId() {
        return equippedCapeId;
    }

    public static CapeInfo getEquippedCape() {
        // Null until the catalog has loaded, and also when the saved id is no longer listed.
        return getCape(equippedCapeId);
    }

    public static String getSelectedId() {
        return selectedId;
    }

    public static void setSelectedId(String id) {
        // Kept in memory only; unlike the equipped id, it is never saved.
        selectedId = id;
    }

    /** Equips the cape, saves it and sends it, or keeps the sending until a player exists. */
    public static void applyCape(CapeInfo cape) {
        equippedCapeId = cape.id();
        // Saved before any send, so the choice survives even if the send fails or waits.
        saveEquippedId();
        if (class_310.method_1551().field_1724 != null) {
            CapeNetwork.syncEquippedCape();
        } else {
            // With no player yet, onCapeApplied sends later.
            syncPending = true;
        }
    }

    /** Called whenever a cape is put on a player: sends a cape equipped while no player existed. */
    public static void onCapeApplied() {
        if (syncPending && class_310.method_1551().field_1724 != null) {
            // The flag is cleared before sending, so a repeated call does not send twice.
            syncPending = false;
            CapeNetwork.syncEquippedCape();
        }
    }

    /** Gives the cape a new name; it keeps its id, texture and the rest. */
    public static synchronized void rename(String id, String newName) {
        // The list is rebuilt rather than edited because it is immutable; synchronized pairs with
        // the swap in deleteCape.
        List<CapeInfo> renamed = new ArrayList<>();
        for (CapeInfo c : capes) {
            // The renamed cape is a new record with every other field copied from the old one.
            renamed.add(!c.id().equals(id) ? c : new CapeInfo(c.id(), newName, c.texture(), c.community(), c.color(),
                    c.creator(), c.visibility(), c.attribution(), c.status()));
        }
        capes = List.copyOf(renamed);
    }

    /** Deletes the cape at the API; on success it leaves the list and the callback runs on the render thread. */
    public static void deleteCape(String id, Runnable callback) {
        CompletableFuture.runAsync(() -> {
            try {
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(Ralmeren.API_BASE + "/v1/capes/" + id))
                        .DELETE()
                        .build();
                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
                // 200 and 204 both count as success; any other status keeps the cape listed and
                // skips the callback.
                if (response.statusCode() != 200 && response.statusCode() != 204) {
                    logger.warn("Cape delete responded with status: {}", response.statusCode());
                    return;
                }
                // Holding the same lock as rename stops a concurrent rename from swapping in an
                // older list that still holds the deleted cape.
                synchronized (CapeManager.class) {
                    List<CapeInfo> kept = new ArrayList<>(capes);
                    kept.removeIf(c -> c.id().equals(id));
                    capes = List.copyOf(kept);
                }
                // Deleting the equipped cape unequips it and saves the cleared id; no sync is sent
                // here.
                if (id.equals(equippedCapeId)) {
                    equippedCapeId = null;
                    saveEquippedId();
                }
                // The callback runs only on success; failures are just logged.
                runOnRenderThread(callback);
            } catch (Exception e) {
                logger.error("Failed to delete cape {}", id, e);
            }
        });
    }

    public static boolean isWaveyCapesEnabled() {
        return WAVEY_CAPES;
    }

    // Textures

    public static class_1043 toTexture(class_1011 image) {
        // Every texture made here gets the same label from the supplier.
        return new class_1043(() -> "ralmeren_cape", image);
    }

    public static void setPixel(class_1011 image, int x, int y, int argb) {
        image.method_61941(x, y, argb);
    }

    /** The PNG as a texture, null when it is no readable image. */
    public static class_1043 loadStatic(String base64) {
        try {
            // Bad base64 or unreadable image bytes both throw and end as null.
            return toTexture(class_1011.method_4309(new ByteArrayInputStream(Base64.getDecoder().decode(base64))));
        } catch (Exception e) {
            logger.warn("Unreadable cape image: {}", e.getMessage());
            return null;
        }
    }

    /**
     * The GIF as an animated texture kept under its name: each frame composed whole over the
     * earlier ones, with its offset and disposal, and its own delay in milliseconds. Null when it
     * is no readable GIF.
     */
    public static AnimatedCape loadAnimated(String name, String base64) {
        // The stream is closed when the try block ends.
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(base64)))) {
            // next() throws when no GIF reader exists, which also ends in null.
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(in, false);
            // The logical screen size sets the canvas; a frame can be smaller and sit at an offset
            // inside it.
            IIOMetadataNode screen = child((IIOMetadataNode) reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
            int width = Integer.parseInt(screen.getAttribute("logicalScreenWidth"));
            int height = Integer.parseInt(screen.getAttribute("logicalScreenHeight"));
            // The canvas carries pixels from frame to frame, so each saved frame is the full
            // composed picture.
            BufferedImage canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            List<int[]> frames = new ArrayList<>();
            List<Integer> delays = new ArrayList<>();
            // true lets the reader scan the whole stream to count the frames.
            int count = reader.getNumImages(true);
            for (int i = 0; i < count; i++) {
                IIOMetadataNode meta = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                IIOMetadataNode descriptor = child(meta, "ImageDescriptor");
                IIOMetadataNode control = child(meta, "GraphicControlExtension");
                int left = Integer.parseInt(descriptor.getAttribute("imageLeftPosition"));
                int top = Integer.parseInt(descriptor.getAttribute("imageTopPosition"));
                BufferedImage image = reader.read(i);
                String disposal = control == null ? "none" : control.getAttribute("disposalMethod");
                // For restoreToPrevious, the canvas is copied before drawing so it can be put back
                // once this frame is saved.
                int[] previous = "restoreToPrevious".equals(disposal) ? canvas.getRGB(0, 0, width, height, null, 0, width) : null;
                canvas.getGraphics().drawImage(image, left, top, null);
                // The frame is saved after drawing but before disposal, since disposal only shapes
                // what the next frame starts from.
                frames.add(canvas.getRGB(0, 0, width, height, null, 0, width));
                // GIF delays are hundredths of a second, so delayTime 5 gives 50 ms; a frame
                // without a control block gets 0.
                delays.add(control == null ? 0 : Integer.parseInt(control.getAttribute("delayTime")) * 10);
                if ("restoreToBackgroundColor".equals(disposal)) {
                    int[] clear = new int[image.getWidth() * image.getHeight()];
                    // Only the frame's rectangle is cleared to transparent, clipped to the canvas:
                    // a 40-wide frame at left 30 on a 64-wide canvas clears 34 columns.
                    canvas.setRGB(left, top, Math.min(image.getWidth(), width - left), Math.min(image.getHeight(), height - top), clear, 0, image.getWidth());
                } else if (previous != null) {
                    canvas.setRGB(0, 0, width, height, previous, 0, width);
                }
            }
            reader.dispose();
            // A GIF with no frames gives null, like an unreadable one.
            if (frames.isEmpty()) return null;
            AnimatedCape anim = new AnimatedCape(name, frames, width, height, delays);
            // A second load under the same name closes the earlier animation.
            AnimatedCape old = animated.put(name, anim);
            if (old != null) old.close();
            return anim;
        } catch (Exception e) {
            logger.warn("Unreadable animated cape {}: {}", name, e.getMessage());
            return null;
        }
    }

    private static IIOMetadataNode child(IIOMetadataNode parent, String name) {
        for (int i = 0; i < parent.getLength(); i++) {
            // Only direct children are searched; the first match is returned, or null if none.
            if (parent.item(i).getNodeName().equals(name)) return (IIOMetadataNode) parent.item(i);
        }
        return null;
    }

    /** The animated cape behind a texture id, null for a still one. */
    public static AnimatedCape getAnimatedCape(class_2960 textureId) {
        // Looks up the id's string form, which is the key toCape passed to loadAnimated.
        return textureId == null ? null : animated.get(textureId.toString());
    }

    /** Marks a texture as a temporary preview, freed by clearPreviews. */
    public static void releaseTexture(class_2960 id) {
        // Nothing is unregistered yet; the id waits for clearPreviews.
        previews.add(id);
    }

    public static void clearPreviews() {
        for (class_2960 id : previews) {
            // Unregisters the texture and closes any animation stored under the same id string.
            class_310.method_1551().method_1531().method_4615(id);
            AnimatedCape anim = animated.remove(id.toString());
            if (anim != null) anim.close();
        }
        previews.clear();
    }

    /** The texture of that player's head, fetched once per name and registered when it arrives. */
    public static class_2960 getHeadTexture(String name) {
        // computeIfAbsent stores and returns the id at once while the image downloads; until it
        // arrives, nothing is registered under that id.
        return heads.computeIfAbsent(name, n -> {
            class_2960 id = textureId("heads/", n);
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(Ralmeren.API_BASE + "/v1/heads/" + n))
                    .GET()
                    .build();
            // A failed or non-200 fetch leaves the id unregistered, and because the map keeps it,
            // no retry follows.
            httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray()).thenAccept(response -> {
                if (response.statusCode() != 200) return;
                // Re-encoded to base64 so loadStatic can be reused.
                String image = Base64.getEncoder().encodeToString(response.body());
                // The HTTP callback runs off the render thread, so registration is handed over to
                // it.
                runOnRenderThread(() -> {
                    class_1043 texture = loadStatic(image);
                    if (texture != null) class_310.method_1551().method_1531().method_4616(id, texture);
                });
            });
            return id;
        });
    }

    public static void runOnRenderThread(Runnable task) {
        // Already on the render thread, the task runs inline, so its effect is visible as soon as
        // this returns; from other threads it is queued on the client.
        if (RenderSystem.isOnRenderThread()) {
            task.run();
        } else {
            class_310.method_1551().execute(task);
        }
    }

    // Drawing

    public static void drawTexture(class_332 g, class_2960 id, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        g.method_25290(class_10799.field_56883, id, x, y, u, v, width, height, textureWidth, textureHeight);
    }

    public static void pushMatrix(class_332 g) {
        g.method_51448().pushMatrix();
    }

    public static void translate(class_332 g, float x, float y, float z) {
        g.method_51448().translate(x, y);
    }

    public static void scale(class_332 g, float x, float y, float z) {
        g.method_51448().scale(x, y);
    }

    public static void popMatrix(class_332 g) {
        g.method_51448().popMatrix();
    }

    // Saved state

    private static Path configFile() {
        // This file holds only the equipped cape id.
        return FabricLoader.getInstance().getConfigDir().resolve("ralmeren.json");
    }

    private static String readEquippedId() {
        try {
            Path file = configFile();
            // No file yet means nothing is equipped.
            if (!Files.exists(file)) return null;
            JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            // A missing or null key gives null, and malformed JSON is logged and also gives null.
            return text(json, "equippedCapeId");
        } catch (Exception e) {
            logger.warn("Failed to read the saved cape", e);
            return null;
        }
    }

    private static void saveEquippedId() {
        try {
            JsonObject json = new JsonObject();
            // A null id is written as JSON null, which readEquippedId reads back as null.
            json.addProperty("equippedCapeId", equippedCapeId);
            // The config directory is created first, so the very first save succeeds.
            Files.createDirectories(configFile().getParent());
            // The whole file is overwritten on each save.
            Files.writeString(configFile(), json.toString(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            logger.error("Failed to save the equipped cape", e);
        }
    }
}
