package com.ralmeren.client;

import static org.junit.jupiter.api.Assertions.fail;

import com.ralmeren.client.cape.CapeManager;
import com.ralmeren.client.gui.CapeSelectionScreen;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_437;
import net.minecraft.class_442;

import standin.backend.ApiServer;
import standin.host.Host;

/**
 * The program as the stand-in host starts it: the backend stand-in with the tests' data, then the
 * client with the mod loaded, once for every test class.
 */
final class TestGame {
    static final String LOCAL_UUID = "33333333-3333-3333-3333-333333333333";
    static ApiServer api;
    static Host host;
    static class_310 client;

    private TestGame() {}

    static synchronized class_310 start() throws Exception {
        if (host != null) return client;
        Path data = Files.createTempFile("capes", ".json");
        try (InputStream in = TestGame.class.getResourceAsStream("/capes.json")) {
            Files.copy(in, data, StandardCopyOption.REPLACE_EXISTING);
        }
        Files.deleteIfExists(Path.of("config", "ralmeren.json"));
        api = ApiServer.start(0, data);
        System.setProperty("ralmeren.api", api.baseUrl());
        System.setProperty("ralmeren.name", "Steve");
        System.setProperty("ralmeren.uuid", LOCAL_UUID);
        System.setProperty("ralmeren.players", "Notch:11111111-1111-1111-1111-111111111111,"
                + "Jeb:22222222-2222-2222-2222-222222222222,Dinnerbone:44444444-4444-4444-4444-444444444444");
        host = Host.start();
        client = host.client();
        until(() -> CapeManager.getCapes().size() == 9);
        return client;
    }

    /** Runs frames until the condition holds, for at most 40 seconds. */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 40_000;
        while (System.currentTimeMillis() < end) {
            host.frame();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("Timed out");
    }

    /** One frame, drawn. */
    static class_332 frame() {
        host.frame();
        return client.lastFrame();
    }

    static boolean shows(String text) {
        return frame().texts().stream().anyMatch(t -> t.text().contains(text));
    }

    /** Clicks the first place where the text is drawn. */
    static void clickText(String text) {
        class_332.Text at = frame().texts().stream().filter(t -> t.text().equals(text)).findFirst()
                .orElseThrow(() -> new AssertionError("Not shown: " + text));
        client.click(at.x() + 2, at.y() + 2);
    }

    /** The title screen's cape button. */
    static class_339 capeButton() {
        for (class_364 child : screen().method_25396()) {
            if (child instanceof class_339 b && b.method_25369().getString().isEmpty()) return b;
        }
        throw new AssertionError("No cape button");
    }

    /** The catalog, opened from the title screen's button. */
    static CapeSelectionScreen openCatalog() {
        reset();
        return clickCapeButton();
    }

    /** The catalog, opened in a world from the pause menu's button. */
    static CapeSelectionScreen openCatalogInWorld() {
        reset();
        clickText("Singleplayer");
        client.onKey(256);
        return clickCapeButton();
    }

    static CapeSelectionScreen clickCapeButton() {
        class_339 button = capeButton();
        client.click(button.method_46426() + 5, button.method_46427() + 5);
        frame();
        return (CapeSelectionScreen) screen();
    }

    /** Back to the title screen with nothing selected, out of the world. */
    static void reset() {
        CapeManager.setSelectedId(null);
        if (client.field_1724 != null) client.leaveWorld();
        client.method_1507(new class_442());
        frame();
    }

    static class_437 screen() { return client.field_1755; }

    /** A cape of the local player's, stored at the backend and loaded into the catalog; returns its id. */
    static String storeCape(String name) throws Exception {
        String image = api.capes().get(0).getAsJsonObject().get("imageBase64").getAsString();
        String body = "{\"displayName\":\"" + name + "\",\"creator\":\"Steve\",\"visibility\":\"public\","
                + "\"attribution\":\"published\",\"imageBase64\":\"" + image + "\"}";
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(api.baseUrl() + "/v1/capes"))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        reloadCatalog();
        return CapeManager.getCapes().stream().filter(c -> c.name().equals(name)).findFirst().orElseThrow().id();
    }

    /** The backend's own list, loaded again into the catalog. */
    static void reloadCatalog() {
        CapeManager.loadCatalog();
        until(() -> CapeManager.getCapes().size() == api.capes().size());
    }
}
