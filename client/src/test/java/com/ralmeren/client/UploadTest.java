/*
 * Checks the upload screen end to end against the backend: the file the picker returns is
 * previewed, a missing file and a missing name are reported before anything is sent, a second
 * click sends only once, and the stored cape carries the local player as creator, anonymous
 * attribution, public visibility and pending status. A file the backend refuses shows its status
 * and stores nothing. The first test deletes its cape and reloads the catalog so the catalog
 * matches the backend's list again.
 */
package com.ralmeren.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralmeren.client.cape.CapeManager;
import com.ralmeren.client.gui.CapeSelectionScreen;
import com.ralmeren.client.gui.UploadScreen;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UploadTest {
    /** The file stubs/zenity picks: RALMEREN_PICK, in the tests' working directory. */
    static final Path PICK = Path.of("pick.png");

    @BeforeAll
    static void start() throws Exception {
        TestGame.start();
    }

    static void openUpload() {
        TestGame.openCatalog();
        TestGame.client.click(350, 30);
        assertInstanceOf(UploadScreen.class, TestGame.screen());
    }

    /**
     * Returns the first stored cape with that display name, or null when none has it.
     */
    static JsonObject stored(String name) {
        for (JsonElement cape : TestGame.api.capes()) {
            if (cape.getAsJsonObject().get("displayName").getAsString().equals(name)) return cape.getAsJsonObject();
        }
        return null;
    }

    @Test
    void chosenFileIsPreviewedCheckedAndSentAnonymously() throws Exception {
        // A blank 64x32 ARGB PNG is written where the picker finds it, before the screen opens.
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB), "png", PICK.toFile());
        openUpload();
        TestGame.clickText("Upload");
        assertTrue(TestGame.shows("Please select a file first."));
        TestGame.clickText("Select File");
        TestGame.until(() -> TestGame.shows("Selected: pick.png"));
        // previewTexture is a static field of UploadScreen, so the frame is checked for drawing
        // it.
        assertTrue(TestGame.frame().textures().contains(UploadScreen.previewTexture));
        TestGame.clickText("Upload");
        assertTrue(TestGame.shows("Please enter a cape name."));
        // The click at (100,80) focuses the name field before typing.
        TestGame.client.click(100, 80);
        TestGame.client.type("Mine");
        TestGame.client.click(190, 218);
        TestGame.clickText("Upload");
        // A second click while the upload is in flight sends nothing more.
        TestGame.client.onMouseButton(0);
        TestGame.until(() -> TestGame.screen() instanceof CapeSelectionScreen && TestGame.shows("Mine"));
        // Exactly one stored cape named Mine shows that the second click during the upload sent
        // nothing.
        assertEquals(1, TestGame.api.capes().asList().stream()
                .filter(c -> c.getAsJsonObject().get("displayName").getAsString().equals("Mine")).count());
        JsonObject cape = stored("Mine");
        // Steve is the name TestGame.start sets through ralmeren.name.
        assertEquals("Steve", cape.get("creator").getAsString());
        assertEquals("anonymous", cape.get("attribution").getAsString());
        assertEquals("public", cape.get("visibility").getAsString());
        assertEquals("pending", cape.get("status").getAsString());
        assertNotNull(CapeManager.getCape(cape.get("id").getAsString()));
        // Deletion and reload leave the catalog count equal to the backend's again for later
        // tests.
        CapeManager.deleteCape(cape.get("id").getAsString(), () -> {});
        TestGame.until(() -> stored("Mine") == null);
        TestGame.reloadCatalog();
    }

    @Test
    void backendRefusalIsShownAndNothingChanges() throws Exception {
        // The file keeps its name but holds plain text; selection still succeeds, and only the
        // backend refuses it, with status 400.
        Files.writeString(PICK, "not an image");
        openUpload();
        TestGame.clickText("Select File");
        TestGame.until(() -> TestGame.shows("Selected: pick.png"));
        TestGame.client.click(100, 80);
        TestGame.client.type("Broken");
        TestGame.clickText("Upload");
        TestGame.until(() -> TestGame.shows("Upload failed (400)"));
        assertEquals(null, stored("Broken"));
        // Escape after the failure returns to the catalog.
        TestGame.client.onKey(256);
        assertInstanceOf(CapeSelectionScreen.class, TestGame.screen());
    }
}
