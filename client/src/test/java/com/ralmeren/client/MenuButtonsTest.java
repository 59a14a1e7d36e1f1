/*
 * Checks where the cape button sits on the title screen and on the pause menu, that hovering it
 * shows the Capes Catalog tooltip, that clicking it opens the catalog, and that Escape from a
 * catalog opened in a world returns to the very same pause menu. capeButton finds the button as
 * the first child widget with an empty message.
 */
package com.ralmeren.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralmeren.client.gui.CapeSelectionScreen;

import net.minecraft.class_339;
import net.minecraft.class_433;
import net.minecraft.class_437;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MenuButtonsTest {
    @BeforeAll
    static void start() throws Exception {
        TestGame.start();
    }

    @Test
    void titleScreenButtonBesideRealmsShowsItsTooltipAndOpensTheCatalog() {
        TestGame.reset();
        class_437 title = TestGame.screen();
        class_339 button = TestGame.capeButton();
        // Left of the Realms button, 4 apart, 20 square.
        assertEquals(title.field_22789 / 2 - 124, button.method_46426());
        assertEquals(title.field_22790 / 4 + 96, button.method_46427());
        // Adding 5 on each axis aims inside the 20-unit square; on a 480-wide title screen its
        // left edge is 240 - 124 = 116.
        TestGame.client.moveMouse(button.method_46426() + 5, button.method_46427() + 5);
        assertTrue(TestGame.shows("Capes Catalog"));
        TestGame.client.click(button.method_46426() + 5, button.method_46427() + 5);
        assertInstanceOf(CapeSelectionScreen.class, TestGame.screen());
    }

    @Test
    void pauseMenuButtonBesideOptionsOpensTheCatalogAndEscReturnsToTheMenu() {
        TestGame.reset();
        TestGame.clickText("Singleplayer");
        // Escape (256) in a world opens the pause menu, checked as class_433.
        TestGame.client.onKey(256);
        class_437 menu = TestGame.screen();
        assertInstanceOf(class_433.class, menu);
        class_339 button = TestGame.capeButton();
        // The pause menu button sits 2 further left and 16 higher than the title one.
        assertEquals(menu.field_22789 / 2 - 126, button.method_46426());
        assertEquals(menu.field_22790 / 4 + 80, button.method_46427());
        TestGame.client.click(button.method_46426() + 5, button.method_46427() + 5);
        assertInstanceOf(CapeSelectionScreen.class, TestGame.screen());
        TestGame.client.onKey(256);
        // assertSame, not a type check, proves the same menu object is shown again rather than a
        // new one.
        assertSame(menu, TestGame.screen());
    }
}
