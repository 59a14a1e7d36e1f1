/*
 * Lets the user rename one cape. init lays out an edit box prefilled with the current name, plus
 * Save and Cancel buttons. Save checks the input and calls renameCape, which sends a PATCH to the
 * API on a background task. On status 200 or 204 it updates the local library, then on the client
 * thread refreshes online capes. Its callback reloads the parent screen when that is a
 * CapeLibraryScreen and returns to it. statusMessage is written by the background task and read
 * each frame by extractRenderState, and its prefix also picks the text colour.
 */
package com.ralmeren.client.gui;

import com.ralmeren.Ralmeren;
import com.ralmeren.client.cape.CapeInfo;
import com.ralmeren.client.cape.CapeLibrary;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * A screen for renaming a cape.
 */
public class CapeRenameScreen extends Screen {
    /**
     * The screen shown again on Cancel and after a successful rename.
     */
    private final Screen parent;
    private final CapeInfo cape;
    private EditBox nameField;
    /**
     * Volatile because the background task writes it while the render thread reads it.
     */
    private volatile String statusMessage = "";

    public CapeRenameScreen(Screen parent, CapeInfo cape) {
        super(Component.literal("Rename Cape"));
        this.parent = parent;
        this.cape = cape;
    }

    @Override
    protected void init() {
        int cx = width / 2;
        int cy = 80;

        nameField = new EditBox(font, cx - 100, cy, 200, 20, Component.literal("New Name"));
        // Caps the new name at 32 characters.
        nameField.setMaxLength(32);
        nameField.setValue(cape.name());
        addRenderableWidget(nameField);

        addRenderableWidget(new CustomTexturedButton(cx - 100, cy + 30, 95, 20, Component.literal("Save"), () -> {
            String newName = nameField.getValue().trim();
            // Trimming first means a name of only spaces is rejected.
            if (newName.isBlank()) {
                statusMessage = "Name cannot be empty.";
                return;
            }
            // The comparison is made after trimming, so "Red " against a current name of "Red"
            // counts as unchanged and sends no request.
            if (newName.equals(cape.name())) {
                statusMessage = "Name unchanged.";
                return;
            }
            renameCape(newName);
        }));

        addRenderableWidget(new CustomTexturedButton(cx + 5, cy + 30, 95, 20, CommonComponents.GUI_CANCEL, this::onClose));
    }

    @Override
    public void onClose() {
        minecraft.setScreenAndShow(parent);
    }

    private void renameCape(String newName) {
        statusMessage = "Renaming...";
        CompletableFuture.runAsync(() -> {
            try {
                JsonObject data = new JsonObject();
                data.addProperty("displayName", newName);
                // Each rename builds its own client with a 10-second connect timeout.
                HttpClient client = HttpClient.newBuilder()
                        .version(HttpClient.Version.HTTP_1_1)
                        .connectTimeout(Duration.ofSeconds(10))
                        .build();
                HttpRequest req = HttpRequest.newBuilder()
                        .uri(URI.create(Ralmeren.API_BASE + "/v1/capes/" + cape.id() + "/rename"))
                        .header("Content-Type", "application/json")
                        .method("PATCH", HttpRequest.BodyPublishers.ofString(data.toString()))
                        .build();
                HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
                if (res.statusCode() == 200 || res.statusCode() == 204) {
                    // The local library changes only after the server has accepted the rename.
                    CapeLibrary.renameCape(cape.id(), newName);
                    statusMessage = "Renamed successfully!";
                    // Moves the refresh and the screen change onto the client thread. The callback
                    // closes this screen once the refresh calls it.
                    Minecraft.getInstance().execute(() -> CapeLibrary.refreshOnlineCapes(() -> {
                        if (parent instanceof CapeLibraryScreen cls) cls.reload();
                        onClose();
                    }));
                } else {
                    statusMessage = "Rename failed (" + res.statusCode() + ")";
                }
            } catch (Throwable e) {
                // Catching Throwable makes any failure show on screen instead of being lost inside
                // the future.
                statusMessage = "Error: " + e.getMessage();
            }
        });
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
        graphics.fill(0, 0, width, height, 0xFF1E1E1E);
        graphics.centeredText(font, this.title, width / 2, 30, -1);
        graphics.centeredText(font, "Current: " + cape.name(), width / 2, 50, 0xFF888888);
        graphics.text(font, "New Name:", width / 2 - 100, 68, 0xFFA8B7CC);
        if (!statusMessage.isEmpty()) {
            // Red for "Error: ..." and "Rename failed (404)"; blue for other messages such as
            // "Renamed successfully!".
            int c = statusMessage.startsWith("Error") || statusMessage.startsWith("Rename failed") ? 0xFFFF5555 : 0xFF7FCBFF;
            graphics.centeredText(font, statusMessage, width / 2, 140, c);
        }
        // Called last so the widgets draw over the background fill and labels.
        super.extractRenderState(graphics, mouseX, mouseY, partialTicks);
    }
}
