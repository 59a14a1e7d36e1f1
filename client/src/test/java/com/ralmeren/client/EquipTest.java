/*
 * Checks that clicking a catalog card selects, equips and saves the cape at once, while the
 * backend hears of it only once a local player exists: on joining a world, or straight away when
 * already in one.
 */
package com.ralmeren.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralmeren.client.cape.CapeManager;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EquipTest {
    @BeforeAll
    static void start() throws Exception {
        TestGame.start();
    }

    @Test
    void clickingACardEquipsSavesAndSendsItOnceAPlayerExists() throws Exception {
        TestGame.openCatalog();
        TestGame.clickText("Azure");
        assertEquals("official_blue", CapeManager.getSelectedId());
        assertEquals("official_blue", CapeManager.getEquippedCapeId());
        assertTrue(Files.readString(Path.of("config", "ralmeren.json")).contains("official_blue"));
        // On the title screen there is no player to send it for yet.
        Thread.sleep(300);
        // LOCAL_UUID is the id TestGame.start gives the local player; 300 ms after the click the
        // backend must still not hold official_blue for it.
        assertNotEquals("official_blue", TestGame.api.equipped().get(TestGame.LOCAL_UUID));
        TestGame.reset();
        TestGame.clickText("Singleplayer");
        // Joining the world puts the saved choice on the player's skin, checked before waiting for
        // the backend.
        assertEquals(CapeManager.getCape("official_blue").texture(),
                TestGame.client.field_1724.method_52814().comp_1627().comp_3627());
        TestGame.until(() -> "official_blue".equals(TestGame.api.equipped().get(TestGame.LOCAL_UUID)));
        TestGame.reset();
    }

    @Test
    void aCapeEquippedInTheWorldIsSentAtOnce() {
        TestGame.openCatalogInWorld();
        // Already in a world, the click alone leads to the backend update.
        TestGame.clickText("Crimson");
        TestGame.until(() -> "official_red".equals(TestGame.api.equipped().get(TestGame.LOCAL_UUID)));
        TestGame.reset();
    }
}
