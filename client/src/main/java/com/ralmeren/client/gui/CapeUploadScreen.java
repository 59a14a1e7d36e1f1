/*
 * Lets the player pick a PNG or GIF cape image, preview it, set its visibility and attribution,
 * and send it to the cape API as JSON. The Select File button opens a native file dialog on a
 * background task, then hands the chosen path back to the client thread, where it is stored and
 * loadPreview registers a preview texture. The Upload button checks its inputs and calls
 * uploadCape, which reads the file again on a background task and POSTs it. A 200 or 202 response
 * refreshes the online capes and returns to the parent screen. statusMessage and uploading are
 * volatile because background tasks write them while the render thread reads them.
 */
package com.ralmeren.client.gui;

import com.ralmeren.Ralmeren;
import com.ralmeren.client.cape.AnimatedCapeTexture;
import com.ralmeren.client.cape.CapeLibrary;
import com.google.gson.JsonObject;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class CapeUploadScreen extends Screen {

    /**
     * Screen restored by onClose. If it is a CapeLibraryScreen, it is switched away from community
     * capes and reloaded after a successful upload.
     */
    private final Screen parent;
    private EditBox nameField;

    /**
     * Absolute path from the file dialog. It stays null until a file is chosen and is reset to
     * null after a successful upload, so the Upload button then asks for a file again.
     */
    private String selectedFilePath = null;
    private volatile String statusMessage = "";
    /**
     * True from the start of uploadCape until its background request finishes, either way. While
     * it is set, the Upload button ignores presses.
     */
    private volatile boolean uploading = false;
    private boolean isPublic = true;
    /**
     * Sent as the "attribution" field. It can only be toggled while isPublic is true.
     */
    private boolean isAnonymous = false;

    /**
     * Identifier of the preview texture currently registered with the texture manager. It is
     * static, so every instance of this screen shares it. loadPreview releases it before replacing
     * it, and onClose releases it.
     */
    public static Identifier previewCustomTexture = null;

    public CapeUploadScreen(Screen parent) {
        super(Component.literal("Upload Cape"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // These panel numbers are repeated in extractRenderState, so widgets line up with the
        // labels drawn there; on a 854-wide screen panelLeft is (854 - 500) / 2 = 177.
        int panelWidth = 500;
        int panelHeight = 280;
        int panelLeft = (this.width - panelWidth) / 2;
        int panelTop = (this.height - panelHeight) / 2;

        int xPos = panelLeft + 20;
        int yPos = panelTop + 20;

        // Sits 14 px below yPos, under the "Cape Name:" label drawn at panelTop + 18, and accepts
        // at most 32 characters.
        this.nameField = new EditBox(this.font, xPos, yPos + 14, 230, 18, Component.literal("Cape Name"));
        this.nameField.setMaxLength(32);
        this.addRenderableWidget(this.nameField);

        yPos += 38;
        this.addRenderableWidget(new CustomTexturedButton(xPos, yPos, 95, 18, Component.literal("Select File"), () -> {
            // Runs off the game thread because showing a modal AWT FileDialog blocks until the
            // user closes it.
            CompletableFuture.runAsync(() -> {
                try {
                    FileDialog dialog = new FileDialog((Frame) null, "Select Cape Image (PNG or GIF)", FileDialog.LOAD);
                    // Only names ending in .png or .gif, compared in lower case, pass the filter;
                    // setFile additionally pre-fills the name box with that pattern.
                    dialog.setFilenameFilter((dir, fileName) -> {
                        String lower = fileName.toLowerCase();
                        return lower.endsWith(".png") || lower.endsWith(".gif");
                    });
                    dialog.setFile("*.png;*.gif");
                    dialog.setAlwaysOnTop(true);
                    dialog.setVisible(true);

                    String file = dialog.getFile();
                    String directory = dialog.getDirectory();

                    // Both values are null when the dialog is closed without choosing a file.
                    if (file != null && directory != null) {
                        String path = new File(directory, file).getAbsolutePath();

                        // Queued onto the client thread, so the field updates and the texture
                        // registration in loadPreview happen there rather than on the background
                        // task.
                        Minecraft.getInstance().execute(() -> {
                            this.selectedFilePath = path;
                            this.statusMessage = "Selected: " + Path.of(path).getFileName().toString();
                            loadPreview(path);
                        });
                    } else {
                        Minecraft.getInstance().execute(() -> {
                            this.statusMessage = "Selection cancelled.";
                        });
                    }
                } catch (Exception e) {
                    // Any exception while creating or showing the dialog is reported through the
                    // status line instead of escaping the async task.
                    Minecraft.getInstance().execute(() -> {
                        this.statusMessage = "Error opening dialog: " + e.getMessage();
                    });
                }
            });
        }));

        yPos += 42;
        int rowY = yPos;
        // Visibility toggle. rowY is panelTop + 100, so y = panelTop + 97 lines up with the
        // "Visibility" label that extractRenderState draws at panelTop + 98.
        this.addRenderableWidget(new AbstractWidget(xPos + 80, rowY - 3, 30, 15, Component.literal("")) {

            @Override
            protected void extractWidgetRenderState(GuiGraphicsExtractor gui, int mouseX, int mouseY, float partialTick) {
                Identifier tex = Identifier.fromNamespaceAndPath("ralmeren",
                        isPublic ? "textures/gui/elytra_on.png" : "textures/gui/elytra_off.png");
                CapeLibrary.pushMatrix(gui);
                CapeLibrary.translate(gui, this.getX(), this.getY(), 0.0f);
                // Squeezes the 41x21 source image into the 30x15 widget, a factor of about 0.73 by
                // 0.71.
                CapeLibrary.scale(gui, width / 41.0f, height / 21.0f, 1.0f);
                CapeLibrary.drawTexture(gui, tex, 0, 0, 0, 0, 41, 21, 41, 21);
                CapeLibrary.popMatrix(gui);
            }

            @Override
            public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
                // Only a left click inside the widget flips the flag; returning true consumes the
                // click.
                if (click.button() == 0 && this.isMouseOver(click.x(), click.y())) {
                    isPublic = !isPublic;
                    this.playDownSound(Minecraft.getInstance().getSoundManager());
                    return true;
                }
                return super.mouseClicked(click, doubled);
            }

            @Override
            protected void updateWidgetNarration(NarrationElementOutput output) {
            }
        });

        // Attribution toggle, placed 75 px below the visibility row to match the row step in
        // extractRenderState. It shows the "on" image when the cape is not anonymous.
        this.addRenderableWidget(new AbstractWidget(xPos + 90, rowY + 75 - 3, 30, 15, Component.literal("")) {

            @Override
            protected void extractWidgetRenderState(GuiGraphicsExtractor gui, int mouseX, int mouseY, float partialTick) {
                Identifier tex = Identifier.fromNamespaceAndPath("ralmeren",
                        !isAnonymous ? "textures/gui/elytra_on.png" : "textures/gui/elytra_off.png");
                CapeLibrary.pushMatrix(gui);
                CapeLibrary.translate(gui, this.getX(), this.getY(), 0.0f);
                CapeLibrary.scale(gui, width / 41.0f, height / 21.0f, 1.0f);
                CapeLibrary.drawTexture(gui, tex, 0, 0, 0, 0, 41, 21, 41, 21);
                CapeLibrary.popMatrix(gui);
            }

            @Override
            public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
                // Attribution can only be changed for public capes
                if (click.button() == 0 && this.isMouseOver(click.x(), click.y()) && isPublic) {
                    isAnonymous = !isAnonymous;
                    this.playDownSound(Minecraft.getInstance().getSoundManager());
                    return true;
                }
                return super.mouseClicked(click, doubled);
            }

            @Override
            protected void updateWidgetNarration(NarrationElementOutput output) {
            }
        });

        // The bottom button row sits 32 px above the panel's bottom edge.
        int bottomY = panelTop + panelHeight - 32;
        this.addRenderableWidget(new CustomTexturedButton(xPos, bottomY, 90, 20, Component.literal("Cancel"), () -> {
            this.onClose();
        }));

        // panelLeft + 380 plus the 100 px width ends 20 px inside the panel's right edge,
        // mirroring the 20 px left margin.
        int uploadX = panelLeft + panelWidth - 120;
        this.addRenderableWidget(new CustomTexturedButton(uploadX, bottomY - 2, 100, 22,
                Component.literal("Upload"), () -> {
                    // Checks run in order: in-flight upload, missing file, then blank name. Only
                    // the last two set a message; the trailing true selects the primary button
                    // texture.
                    if (uploading) {
                        return;
                    }
                    if (selectedFilePath == null) {
                        statusMessage = "Please select a file first.";
                        return;
                    }
                    if (nameField.getValue().isBlank()) {
                        statusMessage = "Please enter a cape name.";
                        return;
                    }
                    uploadCape();
                }, true));

    }

    /**
     * Base64-encodes the file because both CapeLibrary loaders take base64 text. A .gif extension
     * chooses the animated loader and anything else the PNG loader. Each load uses a fresh
     * identifier suffixed with the current time. If a loader returns null, no preview remains,
     * because the old one was already released.
     */
    private void loadPreview(String path) {
        try {
            byte[] bytes = Files.readAllBytes(Path.of(path));
            String base64 = Base64.getEncoder().encodeToString(bytes);

            if (previewCustomTexture != null) {
                minecraft.getTextureManager().release(previewCustomTexture);
                previewCustomTexture = null;
            }

            if (path.toLowerCase().endsWith(".gif")) {
                Identifier gifId = Identifier.fromNamespaceAndPath("ralmeren", "textures/cape/preview_" + System.currentTimeMillis());
                // The GIF texture is loaded under the identifier's string form and then registered
                // under the same identifier, so extractRenderState can look it up again with
                // getAnimatedTexture.
                AnimatedCapeTexture anim = CapeLibrary.loadGifTexture(gifId.toString(), base64);
                if (anim != null) {
                    previewCustomTexture = gifId;
                    minecraft.getTextureManager().register(previewCustomTexture, anim.getTexture());
                    CapeLibrary.setTemporaryUploadPreview(previewCustomTexture);
                }
            } else {
                DynamicTexture pngTex = CapeLibrary.loadPngTexture(base64);
                if (pngTex != null) {
                    previewCustomTexture = Identifier.fromNamespaceAndPath("ralmeren", "textures/cape/preview_" + System.currentTimeMillis());
                    minecraft.getTextureManager().register(previewCustomTexture, pngTex);
                    CapeLibrary.setTemporaryUploadPreview(previewCustomTexture);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Overwrites the "Selected:" message set just before this call, so a file that fails
            // to load shows the error instead.
            statusMessage = "Error: " + e.getMessage();
        }
    }

    /**
     * The name and the player name are read here on the calling thread; everything after runAsync
     * runs on a background task. The file is read again at upload time, so its contents at that
     * moment are what gets sent.
     */
    private void uploadCape() {
        uploading = true;
        statusMessage = "Uploading... please wait.";

        String name = nameField.getValue();
        String creator = minecraft.getUser().getName();

        CompletableFuture.runAsync(() -> {
            try {
                byte[] fileBytes = Files.readAllBytes(Path.of(selectedFilePath));
                String base64 = Base64.getEncoder().encodeToString(fileBytes);

                JsonObject body = new JsonObject();
                body.addProperty("displayName", name);
                body.addProperty("creator", creator);
                body.addProperty("visibility", this.isPublic ? "public" : "private");
                body.addProperty("attribution", this.isAnonymous ? "anonymous" : "published");
                body.addProperty("imageBase64", base64);

                // Only the connection attempt has a 10-second limit, and send blocks this
                // background task until the full response arrives.
                HttpClient client = HttpClient.newBuilder()
                        .version(HttpClient.Version.HTTP_1_1)
                        .connectTimeout(Duration.ofSeconds(10))
                        .build();
                HttpResponse<String> response = client.send(
                        HttpRequest.newBuilder()
                                .uri(URI.create(Ralmeren.API_BASE + "/v1/capes"))
                                .header("Content-Type", "application/json")
                                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                                .build(),
                        HttpResponse.BodyHandlers.ofString());

                // Only 200 or 202 counts as success. Any other code is shown in the status line,
                // for example "Upload failed (413)".
                if (response.statusCode() == 202 || response.statusCode() == 200) {
                    statusMessage = "Upload successful!";
                    selectedFilePath = null;
                    // The refresh is started on the client thread. Its callback reloads a
                    // CapeLibraryScreen parent on its own-capes view and then closes this screen.
                    Minecraft.getInstance().execute(() -> CapeLibrary.refreshOnlineCapes(() -> {
                        if (parent instanceof CapeLibraryScreen cls) {
                            cls.showCommunityCapes = false;
                            cls.reload();
                        }
                        this.onClose();
                    }));
                } else {
                    statusMessage = "Upload failed (" + response.statusCode() + ")";
                }
            } catch (Throwable e) {
                // Catches Throwable so that any failure, including errors, ends up in the status
                // line rather than being lost in the future.
                statusMessage = "Error: " + e.getMessage();
            } finally {
                // Cleared in every case, so a failed upload can be retried.
                uploading = false;
            }
        });
    }

    @Override
    public void onClose() {
        // Runs on Cancel and after a successful upload. It frees the preview texture and clears
        // the temporary upload preview before showing the parent.
        if (previewCustomTexture != null) {
            minecraft.getTextureManager().release(previewCustomTexture);
            previewCustomTexture = null;
        }
        CapeLibrary.clearTemporaryUploadPreview();
        minecraft.setScreenAndShow(parent);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gui, int mouseX, int mouseY, float partialTick) {
        // Paints an opaque black background over the whole screen before drawing the panel.
        gui.fill(0, 0, this.width, this.height, 0xFF000000);

        int panelWidth = 500;
        int panelHeight = 280;
        int panelLeft = (this.width - panelWidth) / 2;
        int panelTop = (this.height - panelHeight) / 2;

        CapeLibraryScreen.fillRounded(gui, panelLeft, panelTop, panelWidth, panelHeight, 0xFF2A2A2A);

        int xPos = panelLeft + 20;
        int yPos = panelTop + 18;

        gui.text(this.font, "Cape Name:", xPos, yPos, 0xFFCCCCCC);

        // yPos becomes panelTop + 98. The divider under each row is a 1 px line at rowY + 42.
        int rowY = yPos += 80;
        gui.text(this.font, "Visibility", xPos, rowY, 0xFFFFFFFF);
        String visState = isPublic ? "Public — everyone can use this cape" : "Private — only you can use this cape";
        gui.text(this.font, visState, xPos, rowY + 20, 0xFF888888);
        gui.fill(xPos, rowY + 22 + 20, xPos + 230, rowY + 22 + 21, 0xFF444444);

        rowY += 75;
        gui.text(this.font, "Attribution", xPos, rowY, 0xFFFFFFFF);
        String attrState = isAnonymous ? "Anonymous — hide your creator name" : "Published — tagged with your creator name";
        gui.text(this.font, attrState, xPos, rowY + 20, 0xFF888888);
        gui.fill(xPos, rowY + 22 + 20, xPos + 230, rowY + 22 + 21, 0xFF444444);

        if (!statusMessage.isEmpty()) {
            // The colour depends only on the message prefix: messages starting with "Error" or
            // "Upload failed" are red and all others are light blue.
            int color = statusMessage.startsWith("Error") || statusMessage.startsWith("Upload failed")
                    ? 0xFFFF5555 : 0xFF7FCBFF;
            gui.text(this.font, statusMessage, xPos, panelTop + panelHeight - 45, color);
        }

        int previewLeft = panelLeft + 270;
        int previewTop = panelTop + 20;
        int previewWidth = 210;
        int previewHeight = 205;

        CapeLibraryScreen.fillRounded(gui, previewLeft, previewTop, previewWidth, previewHeight, 0xFF181818);

        // With a player loaded, the preview draws the player model. The flat texture drawing below
        // is used only when no player exists.
        if (minecraft.player != null) {

            CapeLibraryScreen.drawCustomEntity(gui, previewLeft + previewWidth / 2, previewTop + previewHeight - 75, 75, 0, 0, minecraft.player, false);

        } else if (previewCustomTexture != null) {
            int texX = previewLeft + 2;
            int texY = previewTop + 2;
            int texW = previewWidth - 4;
            int texH = previewHeight - 4;

            AnimatedCapeTexture anim = CapeLibrary.getAnimatedTexture(previewCustomTexture);
            boolean isAnim = anim != null;

            if (isAnim) {
                // Advances the animation once per render call.
                anim.tick();
            }

            CapeLibrary.pushMatrix(gui);
            CapeLibrary.translate(gui, texX, texY, 0.0f);

            if (isAnim) {
                int frameWidth = anim.getFrameWidth();
                int frameHeight = anim.getFrameHeight();

                // Map the 64x32 cape layout onto the frame size of the animation
                float scaleX = frameWidth / 64.0f;
                float scaleY = frameHeight / 32.0f;

                int regionWidth = (int) (10.0f * scaleX);
                int regionHeight = (int) (16.0f * scaleY);

                float scaleTexX = (float) texW / regionWidth;
                float scaleTexY = (float) texH / regionHeight;
                CapeLibrary.scale(gui, scaleTexX, scaleTexY, 1.0f);

                CapeLibrary.drawTexture(gui, previewCustomTexture, 0, 0, scaleX, scaleY, regionWidth, regionHeight, frameWidth, frameHeight);
            } else {
                // A static image is treated as a 64x32 layout: its 10x16 front face at (1,1) is
                // stretched by 206 / 10 = 20.6 and 201 / 16 ≈ 12.6.
                CapeLibrary.scale(gui, texW / 10.0f, texH / 16.0f, 1.0f);
                CapeLibrary.drawTexture(gui, previewCustomTexture, 0, 0, 1.0f, 1.0f, 10, 16, 64, 32);
            }
            CapeLibrary.popMatrix(gui);
        } else {
            gui.centeredText(font, "Cape Preview", previewLeft + previewWidth / 2, previewTop + previewHeight / 2 - 10, 0xFF888888);
            gui.centeredText(font, "Select a file", previewLeft + previewWidth / 2, previewTop + previewHeight / 2 + 4, 0xFF666666);
        }

        // Widgets are drawn here, after the panel and preview, so they appear on top; this
        // override does not call the superclass render.
        for (GuiEventListener child : this.children()) {
            if (child instanceof Renderable renderable) {
                renderable.extractRenderState(gui, mouseX, mouseY, partialTick);
            }
        }
    }
}
