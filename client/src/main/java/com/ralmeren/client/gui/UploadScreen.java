/*
 * A dialog for picking a PNG or GIF from disk, naming it, choosing visibility and attribution, and
 * uploading it. Select File opens a native file dialog off the client thread and hands the chosen
 * path back through the client executor. There loadPreview decodes the file through CapeManager
 * and registers it under a fresh texture id. Upload reads the file again on a worker thread and
 * base64-encodes it into a JSON POST with the name, creator and both options. On 200 or 202 it
 * reloads a CapeSelectionScreen parent and closes, and closing always releases the preview before
 * returning to the parent.
 */
package com.ralmeren.client.gui;

import com.ralmeren.Ralmeren;
import com.ralmeren.client.cape.AnimatedCape;
import com.ralmeren.client.cape.CapeManager;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1043;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_4068;
import net.minecraft.class_437;
import net.minecraft.class_6382;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

@Environment(EnvType.CLIENT)
public class UploadScreen extends class_437 {
    private final class_437 parent;
    private class_342 nameField;
    /**
     * Path returned by the file dialog. It stays null until a file is chosen and is reset to null
     * after a successful upload.
     */
    private String selectedFile = null;
    /**
     * volatile because the upload worker writes it while render reads it. Its prefix decides the
     * colour it is drawn in.
     */
    private volatile String status = "";
    /**
     * Blocks a second Upload click while a request is in flight. It is cleared in finally whatever
     * the outcome.
     */
    private volatile boolean uploading = false;
    private boolean publicVisibility = true;
    /**
     * Only flipped while publicVisibility is true. Its value is kept, not reset, when visibility
     * becomes private, and it is still sent with the upload.
     */
    private boolean anonymousAttribution = false;
    /**
     * Static, so the current preview id lasts across UploadScreen instances until loadPreview
     * replaces it or method_25419 releases it.
     */
    public static class_2960 previewTexture = null;

    public UploadScreen(class_437 parent) {
        super(class_2561.method_43470("Upload Cape"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // The dialog is 500x280 and centred on screen. On an 854x480 screen dialogX is (854 - 500)
        // / 2 = 177 and dialogY is 100.
        int left = 20, top = 20;
        int w = 500, h = 280;
        int dialogX = (this.field_22789 - w) / 2;
        int dialogY = (this.field_22790 - h) / 2;

        // The field sits at dialogY + 34, just below the "Cape Name:" label that render draws at
        // dialogY + 18.
        nameField = new class_342(this.field_22793, dialogX + left, dialogY + top + 14, 230, 18,
                class_2561.method_43470("Cape Name"));
        nameField.method_1880(32);
        method_37063(nameField);

        method_37063(new CapeButton(dialogX + left, dialogY + top + 38, 95, 18, class_2561.method_43470("Select File"), () -> {
            // The native dialog blocks, so it runs on a worker thread. Its result comes back
            // through the client executor, which means selectedFile, status and loadPreview are
            // only touched on the client thread.
            CompletableFuture.runAsync(() -> {
                // The stack-allocated filter strings are freed when the try block exits, after the
                // dialog has returned.
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    PointerBuffer filters = stack.mallocPointer(2);
                    filters.put(stack.UTF8("*.png"));
                    filters.put(stack.UTF8("*.gif"));
                    // flip sets the buffer's limit to the two patterns just written, so the dialog
                    // reads exactly two filters.
                    filters.flip();

                    // A cancelled dialog returns null, which is reported as "Selection
                    // cancelled.".
                    String file = TinyFileDialogs.tinyfd_openFileDialog(
                            "Select Cape Image (PNG or GIF)", null, filters, "Image Files (*.png, *.gif)", false);

                    class_310.method_1551().execute(() -> {
                        if (file != null) {
                            selectedFile = file;
                            status = "Selected: " + Path.of(file).getFileName().toString();
                            loadPreview(file);
                        } else {
                            status = "Selection cancelled.";
                        }
                    });
                } catch (Exception e) {
                    class_310.method_1551().execute(() -> status = "Error opening dialog: " + e.getMessage());
                }
            });
        }));

        // Toggles sit 3 pixels above optY, and the attribution toggle sits 75 below the visibility
        // toggle. This lines up with visY (dialogY + 98) and attrY (dialogY + 173) in render.
        int optY = dialogY + top + 80;

        // Visibility toggle
        class_339 visCheck = new class_339(dialogX + left + 80, optY - 3, 30, 15,
                class_2561.method_43470("")) {
            @Override protected void method_48579(class_332 g, int mx, int my, float pt) {
                // Shows the on texture while public and the off texture while private.
                class_2960 tex = class_2960.method_60655("ralmeren", publicVisibility
                        ? "textures/gui/elytra_on.png" : "textures/gui/elytra_off.png");
                // The 41x21 texture is scaled by 30/41 and 15/21 to fill the 30x15 widget. The
                // push and pop keep that transform local to this widget.
                CapeManager.pushMatrix(g);
                CapeManager.translate(g, method_46426(), method_46427(), 0);
                // 41x21 native size
                CapeManager.scale(g, this.field_22758 / 41f, this.field_22759 / 21f, 1f);
                CapeManager.drawTexture(g, tex, 0, 0, 0, 0, 41, 21, 41, 21);
                CapeManager.popMatrix(g);
            }
            @Override public boolean method_25402(class_11909 click, boolean doubled) {
                if (click.method_74245() == 0 && this.method_49606()) {
                    // Only the flag changes here, and upload reads it when the request is built.
                    publicVisibility = !publicVisibility;
                    method_25354(class_310.method_1551().method_1483());
                    return true;
                }
                return super.method_25402(click, doubled);
            }
            @Override protected void method_47399(class_6382 o) {}
        };
        method_37063(visCheck);

        // Attribution toggle
        class_339 attrCheck = new class_339(dialogX + left + 90, optY + 75 - 3, 30, 15,
                class_2561.method_43470("")) {
            @Override protected void method_48579(class_332 g, int mx, int my, float pt) {
                // The mapping is inverted compared with the visibility toggle: on means published
                // and off means anonymous.
                class_2960 tex = class_2960.method_60655("ralmeren", anonymousAttribution
                        ? "textures/gui/elytra_off.png" : "textures/gui/elytra_on.png");
                CapeManager.pushMatrix(g);
                CapeManager.translate(g, method_46426(), method_46427(), 0);
                CapeManager.scale(g, this.field_22758 / 41f, this.field_22759 / 21f, 1f);
                CapeManager.drawTexture(g, tex, 0, 0, 0, 0, 41, 21, 41, 21);
                CapeManager.popMatrix(g);
            }
            @Override public boolean method_25402(class_11909 click, boolean doubled) {
                // Clicks are ignored while the cape is private, so anonymity can only be changed
                // while visibility is public.
                if (click.method_74245() == 0 && this.method_49606() && publicVisibility) {
                    anonymousAttribution = !anonymousAttribution;
                    method_25354(class_310.method_1551().method_1483());
                    return true;
                }
                return super.method_25402(click, doubled);
            }
            @Override protected void method_47399(class_6382 o) {}
        };
        method_37063(attrCheck);

        method_37063(new CapeButton(dialogX + left, dialogY + h - 32, 90, 20,
                class_2561.method_43470("Cancel"), this::method_25419));
        method_37063(new CapeButton(dialogX + w - 120, dialogY + h - 34, 100, 22,
                class_2561.method_43470("Upload"), () -> {
            // Checks run in order: an upload in flight, then a missing file, then a blank name.
            // The name is sent as typed, without trimming.
            if (uploading) return;
            if (selectedFile == null) { status = "Please select a file first."; return; }
            if (nameField.method_1882().isBlank()) { status = "Please enter a cape name."; return; }
            upload();
        }, true));
    }

    /**
     * Reads the whole file and base64-encodes it for CapeManager's loaders. GIFs go through
     * loadAnimated and every other file through loadStatic. A non-null result is registered under
     * a new id built from the current millisecond, and a null result leaves previewTexture null.
     * Any exception is printed and shown in status.
     */
    private void loadPreview(String filePath) {
        try {
            byte[] data = Files.readAllBytes(Path.of(filePath));
            String base64 = Base64.getEncoder().encodeToString(data);
            // The old id is released before decoding, so a failed decode leaves no preview rather
            // than the previous one.
            if (previewTexture != null) {
                field_22787.method_1531().method_4615(previewTexture);
                previewTexture = null;
            }
            // The extension test ignores case, so a file ending in .GIF is also loaded as
            // animated.
            if (filePath.toLowerCase().endsWith(".gif")) {
                class_2960 id = class_2960.method_60655("ralmeren", "textures/cape/preview_" + System.currentTimeMillis());
                // The id's string form is used as the animation's name, and render later fetches
                // the animation again through getAnimatedCape with the same id.
                AnimatedCape anim = CapeManager.loadAnimated(id.toString(), base64);
                if (anim != null) {
                    previewTexture = id;
                    field_22787.method_1531().method_4616(previewTexture, anim.getTexture());
                    CapeManager.releaseTexture(previewTexture);
                }
            } else {
                class_1043 tex = CapeManager.loadStatic(base64);
                if (tex != null) {
                    previewTexture = class_2960.method_60655("ralmeren", "textures/cape/preview_" + System.currentTimeMillis());
                    field_22787.method_1531().method_4616(previewTexture, tex);
                    CapeManager.releaseTexture(previewTexture);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = "Error: " + e.getMessage();
        }
    }

    /**
     * The name and creator are read on the client thread before the worker starts. The worker
     * reads selectedFile and both option flags when it runs.
     */
    private void upload() {
        uploading = true;
        status = "Uploading... please wait.";
        String name = nameField.method_1882();
        String creator = field_22787.method_1548().method_1676();

        CompletableFuture.runAsync(() -> {
            try {
                byte[] data = Files.readAllBytes(Path.of(selectedFile));
                String base64 = Base64.getEncoder().encodeToString(data);

                JsonObject body = new JsonObject();
                body.addProperty("displayName", name);
                body.addProperty("creator", creator);
                // Visibility is sent as "public" or "private" and attribution as "anonymous" or
                // "published". Attribution is sent even for a private cape.
                body.addProperty("visibility", publicVisibility ? "public" : "private");
                body.addProperty("attribution", anonymousAttribution ? "anonymous" : "published");
                body.addProperty("imageBase64", base64);

                HttpClient http = HttpClient.newBuilder()
                        .version(HttpClient.Version.HTTP_1_1)
                        .connectTimeout(Duration.ofSeconds(10))
                        .build();

                HttpRequest req = HttpRequest.newBuilder()
                        .uri(URI.create(Ralmeren.API_BASE + "/v1/capes"))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                        .build();

                HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());

                // Both 202 and 200 count as success, and any other code is shown with its number.
                if (resp.statusCode() == 202 || resp.statusCode() == 200) {
                    status = "Upload successful!";
                    selectedFile = null;
                    // The parent's loaded flag is cleared before reload is called. Closing goes
                    // through method_25419 so the preview is also released.
                    class_310.method_1551().execute(() -> CapeManager.runOnRenderThread(() -> {
                        if (parent instanceof CapeSelectionScreen sup) {
                            sup.loaded = false;
                            sup.reload();
                        }
                        method_25419();
                    }));
                } else {
                    status = "Upload failed (" + resp.statusCode() + ")";
                }
            } catch (Throwable e) {
                status = "Error: " + e.getMessage();
            } finally {
                // Cleared on every outcome, errors included, so the Upload button works again
                // afterwards.
                uploading = false;
            }
        });
    }

    @Override
    public void method_25419() {
        if (previewTexture != null) {
            field_22787.method_1531().method_4615(previewTexture);
            previewTexture = null;
        }
        CapeManager.clearPreviews();
        field_22787.method_1507(parent);
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        g.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF000000);

        // This geometry repeats the values in method_25426. Changing one without the other puts
        // labels and widgets out of line.
        int w = 500, h = 280;
        int dialogX = (this.field_22789 - w) / 2;
        int dialogY = (this.field_22790 - h) / 2;
        int left = 20;

        CapeSelectionScreen.fillRounded(g, dialogX, dialogY, w, h, 0xFF2A2A2A);

        int leftX = dialogX + left;
        int leftY = dialogY + 18;

        g.method_25303(this.field_22793, "Cape Name:", leftX, leftY, 0xFFCCCCCC);

        int visY = leftY + 80;
        g.method_25303(this.field_22793, "Visibility", leftX, visY, 0xFFFFFFFF);
        String vt = publicVisibility ? "Public — everyone can use this cape" : "Private — only you can use this cape";
        g.method_25303(this.field_22793, vt, leftX, visY + 20, 0xFF888888);
        g.method_25294(leftX, visY + 42, leftX + 230, visY + 43, 0xFF444444);

        int attrY = visY + 75;
        g.method_25303(this.field_22793, "Attribution", leftX, attrY, 0xFFFFFFFF);
        String at = anonymousAttribution ? "Anonymous — hide your creator name" : "Published — tagged with your creator name";
        g.method_25303(this.field_22793, at, leftX, attrY + 20, 0xFF888888);
        g.method_25294(leftX, attrY + 42, leftX + 230, attrY + 43, 0xFF444444);

        // Red for messages starting with "Error" or "Upload failed", light blue otherwise. "Error
        // opening dialog" also starts with "Error" and is red.
        if (!status.isEmpty()) {
            int color = status.startsWith("Error") || status.startsWith("Upload failed") ? 0xFFFF5555 : 0xFF7FCBFF;
            g.method_25303(this.field_22793, status, leftX, dialogY + h - 45, color);
        }

        int pvX = dialogX + 270, pvY = dialogY + 20;
        int pvW = 210, pvH = 205;
        CapeSelectionScreen.fillRounded(g, pvX, pvY, pvW, pvH, 0xFF181818);

        // When field_22787.field_1724 is non-null it is drawn with drawCustomEntity. The flat
        // texture preview is only used when it is null.
        if (this.field_22787.field_1724 != null) {
            CapeSelectionScreen.drawCustomEntity(g, pvX + pvW / 2, pvY + pvH - 75, 75, 0f, 0f, this.field_22787.field_1724, false);
        } else if (previewTexture != null) {
            int innerX = pvX + 2, innerY = pvY + 2;
            int panelWidth = pvW - 4, panelHeight = pvH - 4;
            
            // Check if it's one of our cached animated capes
            AnimatedCape anim = CapeManager.getAnimatedCape(previewTexture);
            boolean isAnimated = anim != null;

            if (isAnimated) {
                // The animation is ticked from render, so the preview moves while this screen is
                // open.
                anim.tick();
            }

            CapeManager.pushMatrix(g);
            CapeManager.translate(g, innerX, innerY, 0);
            
            if (isAnimated) {
                int tW = anim.getWidth(), tH = anim.getHeight();
                // Sizes are scaled relative to a 64x32 layout. For a 128x64 GIF, sc and scH are 2,
                // so the 20x32 region at (2, 2) is drawn stretched to the 206x201 inner panel.
                float sc = tW / 64f, scH = tH / 32f;
                int srcW = (int)(10 * sc), srcH = (int)(16 * scH);
                float scaleX = (float)panelWidth / srcW;
                float scaleY = (float)panelHeight / srcH;
                CapeManager.scale(g, scaleX, scaleY, 1.0f);
                CapeManager.drawTexture(g, previewTexture, 0, 0, sc, scH, srcW, srcH, tW, tH);
            } else {
                // Static textures are drawn as 64x32. The 10x16 region at (1, 1) is scaled by 20.6
                // and 12.5625 to fill 206x201.
                float scaleX = panelWidth / 10.0f;
                float scaleY = panelHeight / 16.0f;
                CapeManager.scale(g, scaleX, scaleY, 1.0f);
                CapeManager.drawTexture(g, previewTexture, 0, 0, 1, 1, 10, 16, 64, 32);
            }
            CapeManager.popMatrix(g);
        } else {
            g.method_25300(this.field_22793, "Cape Preview", pvX + pvW / 2, pvY + pvH / 2 - 10, 0xFF888888);
            g.method_25300(this.field_22793, "Select a file", pvX + pvW / 2, pvY + pvH / 2 + 4, 0xFF666666);
        }

        // Children are drawn here instead of calling super, so every child that is a class_4068
        // appears over the dialog and the preview.
        for (var drawable : method_25396()) {
            if (drawable instanceof class_4068 renderable) {
                renderable.method_25394(g, mx, my, delta);
            }
        }
    }
}
