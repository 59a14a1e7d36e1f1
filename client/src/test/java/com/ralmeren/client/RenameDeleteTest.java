/*
 * Checks renaming and deleting own capes through the catalog screens and CapeManager: empty and
 * unchanged names are refused on screen, a new name reaches the catalog and the backend, a backend
 * 404 is shown, and deletion clears a cape from backend, catalog and equipped slot but changes
 * nothing when refused. Capes made with storeCape are deleted again within their test.
 */
package com.ralmeren.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralmeren.client.cape.CapeInfo;
import com.ralmeren.client.cape.CapeManager;
import com.ralmeren.client.gui.CapeSelectionScreen;
import com.ralmeren.client.gui.RenameScreen;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RenameDeleteTest {
    @BeforeAll
    static void start() throws Exception {
        TestGame.start();
    }

    static boolean atBackend(String id) {
        // Looks for the id as a JSON field in the backend's serialised cape list.
        return TestGame.api.capes().toString().contains("\"id\":\"" + id + "\"");
    }

    static void retype(String text) {
        TestGame.client.click(150, 85);
        // 32 presses of key 259 clear a name of up to 32 characters before the new text is typed;
        // retype("") below shows they leave the field empty.
        for (int i = 0; i < 32; i++) TestGame.client.onKey(259);
        TestGame.client.type(text);
        TestGame.clickText("Save");
    }

    @Test
    void renameRefusesEmptyAndUnchangedNamesThenSendsTheNewOne() throws Exception {
        String id = TestGame.storeCape("Cloak");
        TestGame.openCatalog();
        TestGame.clickText("Cloak");
        TestGame.clickText("Rename");
        assertInstanceOf(RenameScreen.class, TestGame.screen());
        retype("");
        assertTrue(TestGame.shows("Name cannot be empty."));
        retype("Cloak");
        assertTrue(TestGame.shows("Name unchanged."));
        retype("Mantle");
        TestGame.until(() -> TestGame.screen() instanceof CapeSelectionScreen && TestGame.shows("Mantle"));
        assertEquals("Mantle", CapeManager.getCape(id).name());
        assertTrue(TestGame.api.capes().toString().contains("Mantle"));
        // Deletion completes asynchronously, so the test waits until the backend list no longer
        // holds the id.
        CapeManager.deleteCape(id, () -> {});
        TestGame.until(() -> !atBackend(id));
    }

    @Test
    void renameRefusedByTheBackendShowsItsStatus() {
        // A cape the backend does not have, opened straight in RenameScreen, so the rename is
        // answered with 404 and nothing enters the catalog.
        TestGame.client.method_1507(new RenameScreen(TestGame.openCatalog(), new CapeInfo("ghost", "Ghost", null, true)));
        retype("Boo");
        TestGame.until(() -> TestGame.shows("Rename failed (404)"));
        assertNull(CapeManager.getCape("ghost"));
    }

    @Test
    void deleteRemovesAnOwnCapeFromTheBackendAndTheGrid() throws Exception {
        String id = TestGame.storeCape("Scrap");
        TestGame.openCatalog();
        TestGame.clickText("Scrap");
        // Clicking the card equips it, which lets the delete be seen to clear the equipped id as
        // well.
        assertEquals(id, CapeManager.getEquippedCapeId());
        TestGame.clickText("Delete");
        TestGame.until(() -> !TestGame.shows("Scrap"));
        assertTrue(!atBackend(id));
        assertNull(CapeManager.getCape(id));
        assertNull(CapeManager.getEquippedCapeId());
    }

    @Test
    void deleteRefusedByTheBackendKeepsTheList() throws Exception {
        int before = CapeManager.getCapes().size();
        AtomicBoolean called = new AtomicBoolean();
        CapeManager.deleteCape("ghost", () -> called.set(true));
        // The refusal is handled asynchronously; 500 ms and a frame give it time, after which the
        // unchanged size and the unrun callback show nothing was removed.
        Thread.sleep(500);
        TestGame.frame();
        assertEquals(before, CapeManager.getCapes().size());
        assertTrue(!called.get());
    }
}
