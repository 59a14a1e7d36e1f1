/*
 * Drives the cape catalog screen through clicks, keys and drawn text: tab contents and counts,
 * tooltips, the selection cleared by Escape, search by name and by an '@' creator, exclusion of a
 * rejected cape, and the GUI scale while the catalog or upload screen is open. Results are read
 * from the positions of texts in the last drawn frame, so the tests depend on the layout of the
 * 640-unit-wide scaled screen. Each test opens the catalog anew through TestGame, which also
 * clears the selection.
 */
package com.ralmeren.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralmeren.client.cape.CapeManager;

import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_442;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CatalogTest {
    /**
     * Every cape name in the catalog; grid keeps only these so tab labels, counts and other texts
     * drop out.
     */
    static final List<String> ALL_NAMES = List.of("Crimson", "Azure", "Wave", "Leaf", "Sunset", "Secret", "Dawn", "Forbidden", "Flicker");

    @BeforeAll
    static void start() throws Exception {
        TestGame.start();
    }

    /** The cape names the grid (the left two thirds) shows, in order. */
    static List<String> grid() {
        // 426 is about two thirds of the 640-unit width the catalog has at scale 3 (640 * 2 / 3 =
        // 426.67), so preview text on the right is left out.
        return TestGame.frame().texts().stream().filter(t -> t.x() < 426).map(class_332.Text::text)
                .filter(ALL_NAMES::contains).toList();
    }

    static void search(String text) {
        TestGame.client.click(30, 30);
        TestGame.client.click(60, 30);
        TestGame.client.type(text);
    }

    @Test
    void tabsCountsTooltipsAndEscBackWithTheSelectionCleared() {
        TestGame.openCatalog();
        // My Capes holds 5 of the 9 capes and Community 4; Wave appears in both lists.
        assertEquals(List.of("Crimson", "Azure", "Wave", "Secret", "Dawn"), grid());
        assertTrue(TestGame.shows("My Capes [5/9]"));
        TestGame.client.moveMouse(30, 100);
        assertTrue(TestGame.shows("Official Cape"));
        TestGame.clickText("Community");
        assertEquals(List.of("Wave", "Leaf", "Sunset", "Flicker"), grid());
        assertTrue(TestGame.shows("Community [4/9]"));
        TestGame.client.moveMouse(100, 100);
        assertTrue(TestGame.shows("Cape by Anonymous"));
        TestGame.clickText("Sunset");
        assertEquals("alex_sunset", CapeManager.getSelectedId());
        // Key code 256 is Escape, which leaves for the title screen (class_442) and drops the
        // selection.
        TestGame.client.onKey(256);
        assertInstanceOf(class_442.class, TestGame.screen());
        assertNull(CapeManager.getSelectedId());
    }

    @Test
    void searchByNameByCreatorAnonymouslyAndByTheCreatorLine() {
        TestGame.openCatalog();
        search("wa");
        assertEquals(List.of("Wave"), grid());
        TestGame.clickText("Community");
        // After this click Community lists all four again, so it undoes the filter the earlier
        // search left.
        TestGame.client.click(160, 30);
        assertEquals(List.of("Wave", "Leaf", "Sunset", "Flicker"), grid());
        // The '@' prefix matches creators regardless of case, so ALEX finds Alex's capes.
        search("@ALEX");
        // An anonymous cape is not found under its creator's name.
        assertEquals(List.of("Sunset", "Flicker"), grid());
        TestGame.client.click(160, 30);
        search("@anonymous");
        assertEquals(List.of("Leaf"), grid());
        TestGame.client.click(160, 30);
        TestGame.clickText("My Capes");
        TestGame.clickText("Wave");
        // The creator line under the preview filters the Community tab by that creator.
        TestGame.clickText("Steve");
        assertTrue(TestGame.shows("@Steve"));
        assertEquals(List.of("Wave"), grid());
    }

    @Test
    void rejectedCapeIsInNeitherTabAndNeverApplied() {
        TestGame.openCatalog();
        // Forbidden stays hidden even when its own name is searched.
        search("forb");
        assertEquals(List.of(), grid());
        TestGame.clickText("Community");
        assertEquals(List.of(), grid());
        // Applying the rejected cape directly still leaves the local player in the world with no
        // cape.
        CapeManager.applyCape(CapeManager.getCape("steve_rejected"));
        TestGame.reset();
        TestGame.clickText("Singleplayer");
        assertNull(TestGame.client.field_1724.method_52814().comp_1627());
        // Dinnerbone has it equipped at the backend: his skin stays without a cape.
        TestGame.until(() -> TestGame.client.worldView().shown().size() == 4
                && TestGame.client.worldView().shown().get(1).cape() != null);
        // Waiting first for a polled cape on index 1 means a null here comes from the rejection,
        // not from polling still under way.
        assertNull(TestGame.client.worldView().shown().get(3).cape());
        TestGame.reset();
    }

    @Test
    void guiScaleIsThreeWhileTheCatalogOrUploadScreenIsOpen() {
        TestGame.reset();
        // The window's 1920 units give 480 at scale 4 and 640 at scale 3, the two widths asserted
        // below.
        assertEquals(4, TestGame.client.method_22683().method_4495());
        TestGame.openCatalog();
        assertEquals(3, TestGame.client.method_22683().method_4495());
        assertEquals(640, TestGame.screen().field_22789);
        // The click at (350,30) opens the upload screen, which keeps scale 3; reset brings back
        // scale 4 and width 480.
        TestGame.client.click(350, 30);
        assertEquals("Upload Cape", TestGame.screen().method_25440().getString());
        assertEquals(3, TestGame.client.method_22683().method_4495());
        TestGame.reset();
        assertEquals(480, TestGame.screen().field_22789);
    }
}
