/*
 * A screen that edits a cape's display name. It shows a text field prefilled with the current
 * name, a Save button that validates the input, and a Cancel button that returns to the parent.
 * Saving sends a PATCH with a JSON displayName to the cape's rename endpoint on a background
 * thread. On 200 or 204 it updates CapeManager's local record, then on the client thread reloads
 * the parent if it is a CapeSelectionScreen and switches back to it. The message field carries
 * progress and errors from that thread to render.
 */
package com.ralmeren.client.gui;

import com.ralmeren.Ralmeren;
import com.ralmeren.client.cape.CapeInfo;
import com.ralmeren.client.cape.CapeManager;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_5244;

@Environment(EnvType.CLIENT)
public class RenameScreen extends class_437 {
    private final class_437 parent;
    private final CapeInfo cape;
    private class_342 nameField;
    /**
     * Written by the background request and read by render each frame, hence volatile. An empty
     * string means no message is drawn.
     */
    private volatile String message = "";

    public RenameScreen(class_437 parent, CapeInfo cape) {
        super(class_2561.method_43470("Rename Cape"));
        this.parent = parent;
        this.cape = cape;
    }

    @Override
    protected void method_25426() {
        int cx = this.field_22789 / 2, cy = 80;
        nameField = new class_342(this.field_22793, cx - 100, cy, 200, 20, class_2561.method_43470("New Name"));
        // Input is capped at 32 characters, the same limit UploadScreen uses for new names.
        nameField.method_1880(32);
        nameField.method_1852(cape.name());
        method_37063(nameField);

        method_37063(new CapeButton(cx - 100, cy + 30, 95, 20, class_2561.method_43470("Save"), () -> {
            // The text is trimmed before both checks, so whitespace-only input counts as blank,
            // and " Foo " for a cape named "Foo" is reported as unchanged.
            String newName = nameField.method_1882().trim();
            if (newName.isBlank()) { message = "Name cannot be empty."; return; }
            if (newName.equals(cape.name())) { message = "Name unchanged."; return; }
            renameCape(newName);
        }));
        method_37063(new CapeButton(cx + 5, cy + 30, 95, 20, class_5244.field_24335, () -> field_22787.method_1507(parent)));
    }

    private void renameCape(String newName) {
        message = "Renaming...";
        // Runs on the common pool so the blocking HTTP send does not stall the client thread.
        CompletableFuture.runAsync(() -> {
            try {
                JsonObject body = new JsonObject();
                body.addProperty("displayName", newName);

                // A new client is built for each request, pinned to HTTP/1.1 with a 10-second
                // connect timeout.
                HttpClient http = HttpClient.newBuilder()
                        .version(HttpClient.Version.HTTP_1_1)
                        .connectTimeout(Duration.ofSeconds(10))
                        .build();

                HttpRequest req = HttpRequest.newBuilder()
                        .uri(URI.create(Ralmeren.API_BASE + "/v1/capes/" + cape.id() + "/rename"))
                        .header("Content-Type", "application/json")
                        .method("PATCH", HttpRequest.BodyPublishers.ofString(body.toString()))
                        .build();

                HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
                if (resp.statusCode() == 200 || resp.statusCode() == 204) {
                    // The local record is renamed on this worker thread before the screen change
                    // is queued.
                    CapeManager.rename(cape.id(), newName);
                    message = "Renamed successfully!";
                    // The screen switch and the parent reload are queued through the client
                    // executor and then runOnRenderThread, so they do not run on this worker
                    // thread.
                    class_310.method_1551().execute(() -> CapeManager.runOnRenderThread(() -> {
                        if (parent instanceof CapeSelectionScreen css) css.reload();
                        field_22787.method_1507(parent);
                    }));
                } else {
                    message = "Rename failed (" + resp.statusCode() + ")";
                }
            } catch (Throwable e) {
                // Catching Throwable turns any failure, including one from CapeManager.rename,
                // into an Error message instead of an unobserved exception in the future.
                message = "Error: " + e.getMessage();
            }
        });
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        g.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF1E1E1E);
        g.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 30, 0xFFFFFFFF);
        g.method_25300(this.field_22793, "Current: " + cape.name(), this.field_22789 / 2, 50, 0xFF888888);
        g.method_25303(this.field_22793, "New Name:", this.field_22789 / 2 - 100, 68, 0xFFA8B7CC);

        if (!message.isEmpty()) {
            // Red for messages starting with "Error" or "Rename failed", and light blue for the
            // rest, including "Renaming..." and "Name unchanged.".
            int color = (message.startsWith("Error") || message.startsWith("Rename failed")) ? 0xFFFF5555 : 0xFF7FCBFF;
            g.method_25300(this.field_22793, message, this.field_22789 / 2, 140, color);
        }
        // Drawn after the background fill so the text field and buttons appear on top of it.
        super.method_25394(g, mx, my, delta);
    }
}
