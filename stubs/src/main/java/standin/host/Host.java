// Stand-in for Fabric Loader and the Minecraft 1.21.11 client's start: reads fabric.mod.json,
// creates the client entrypoints, opens the window and runs the game loop.
package standin.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.minecraft.class_1041;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_442;
import net.minecraft.class_742;

public final class Host {
    private final Display display;
    private final class_310 client;

    private Host(Display display, class_310 client) {
        this.display = display;
        this.client = client;
    }

    public class_310 client() { return client; }

    /**
     * Opens the window, loads the mods' client entrypoints, shows the title screen and fires
     * CLIENT_STARTED. The player comes from -Dralmeren.name and -Dralmeren.uuid, the other
     * players from -Dralmeren.players=name:uuid,...
     */
    public static Host start() throws Exception {
        String name = System.getProperty("ralmeren.name", "Player");
        UUID uuid = UUID.fromString(System.getProperty("ralmeren.uuid",
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString()));
        List<class_742> others = new ArrayList<>();
        for (String entry : System.getProperty("ralmeren.players", "").split(",")) {
            if (entry.isBlank()) continue;
            String[] parts = entry.trim().split(":");
            class_742 other = new class_742(parts[0], UUID.fromString(parts[1]));
            other.method_5814(others.size() * 2 + 2, 64, 0);
            others.add(other);
        }
        Display display = Display.open(1920, 1080);
        class_310 client = new class_310(new class_1041(display.handle(), display.width(), display.height()),
                new class_320(name, uuid), Collections.unmodifiableList(others));
        display.listen(client);
        for (ClientModInitializer entrypoint : clientEntrypoints()) entrypoint.onInitializeClient();
        client.method_1507(new class_442());
        ClientLifecycleEvents.CLIENT_STARTED.fire(e -> e.onClientStarted(client));
        return new Host(display, client);
    }

    /** Every mod's "client" entrypoints, from each fabric.mod.json on the class path. */
    private static List<ClientModInitializer> clientEntrypoints() throws Exception {
        List<ClientModInitializer> entrypoints = new ArrayList<>();
        for (URL url : Collections.list(Host.class.getClassLoader().getResources("fabric.mod.json"))) {
            JsonObject mod;
            try (InputStreamReader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                mod = JsonParser.parseReader(reader).getAsJsonObject();
            }
            JsonObject points = mod.getAsJsonObject("entrypoints");
            if (points == null || !points.has("client")) continue;
            for (JsonElement point : points.getAsJsonArray("client")) {
                String className = point.isJsonObject() ? point.getAsJsonObject().get("value").getAsString() : point.getAsString();
                entrypoints.add((ClientModInitializer) Class.forName(className).getDeclaredConstructor().newInstance());
            }
        }
        return entrypoints;
    }

    /** One frame: GLFW's input, the queued tasks, the drawing, shown in the window. */
    public void frame() {
        display.poll();
        display.show(client.runFrame());
    }

    /** The game loop: frames as fast as they come, END_CLIENT_TICK 20 times a second. */
    public void run() {
        while (client.isRunning() && !display.shouldClose()) {
            int ticks = client.method_61966().advance(System.nanoTime());
            for (int i = 0; i < ticks; i++) client.tick();
            frame();
        }
    }

    /** Fires CLIENT_STOPPING and closes the window. */
    public void stop() {
        ClientLifecycleEvents.CLIENT_STOPPING.fire(e -> e.onClientStopping(client));
        display.close();
    }

    public static void main(String[] args) throws Exception {
        Host host = start();
        host.run();
        host.stop();
    }
}
