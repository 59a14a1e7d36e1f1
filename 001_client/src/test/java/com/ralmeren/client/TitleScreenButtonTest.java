package com.ralmeren.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralmeren.client.gui.CapeSelectionScreen;

import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_437;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TitleScreenButtonTest {
    @BeforeAll
    static void start() throws Exception {
        TestGame.start();
        TestGame.reset();
    }

    static class_339 capeButton(class_437 screen) {
        for (class_364 child : screen.method_25396()) {
            if (child instanceof class_339 b && b.method_25369().getString().isEmpty()) return b;
        }
        throw new AssertionError("No cape button");
    }

    @Test
    void buttonBesideRealmsShowsItsTooltipAndOpensTheCatalog() throws Exception {
        class_437 title = TestGame.screen();
        class_339 button = capeButton(title);
        // Beside the Realms button: 20 square, 4 to the left of the 200-wide column.
        assertEquals(title.field_22789 / 2 - 124, button.method_46426());
        assertEquals(title.field_22790 / 4 + 96, button.method_46427());
        TestGame.client.moveMouse(button.method_46426() + 5, button.method_46427() + 5);
        TestGame.frame();
        assertTrue(TestGame.shows("Capes Catalog"));
        TestGame.save("title");
        TestGame.client.click(button.method_46426() + 5, button.method_46427() + 5);
        assertInstanceOf(CapeSelectionScreen.class, TestGame.screen());
        TestGame.frame();
        TestGame.save("catalog");
    }
}
