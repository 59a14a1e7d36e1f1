package com.ralmeren.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralmeren.client.cape.CapeManager;

import net.minecraft.class_10055;
import net.minecraft.class_2960;
import net.minecraft.class_332;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PreviewTest {
    @BeforeAll
    static void start() throws Exception {
        TestGame.start();
    }

    static class_332.Entity preview() {
        return TestGame.frame().entities().get(0);
    }

    @Test
    void playerPreviewShowsTheSelectedCapeZoomsAndSwitchesToTheElytra() {
        TestGame.openCatalogInWorld();
        TestGame.clickText("Wave");
        class_10055 state = (class_10055) preview().state();
        assertEquals(CapeManager.getCape("steve_wave").texture(), state.field_53520.comp_1627().comp_3627());
        assertEquals(80, preview().scale());
        assertFalse(state.elytra);
        TestGame.client.moveMouse(500, 150);
        TestGame.client.onScroll(0, 2);
        assertEquals(100, preview().scale());
        TestGame.client.click(533, 307);
        assertTrue(((class_10055) preview().state()).elytra);
        // The chest item is put back once the preview is drawn.
        assertTrue(TestGame.client.field_1724.method_31548().method_5438(38).method_7960());
        TestGame.reset();
    }

    @Test
    void flatPreviewOffWorldWithTheCreatorsHead() {
        TestGame.openCatalog();
        TestGame.clickText("Community");
        TestGame.clickText("Sunset");
        class_332 frame = TestGame.frame();
        assertTrue(frame.textures().contains(CapeManager.getCape("alex_sunset").texture()));
        assertTrue(frame.texts().stream().anyMatch(t -> t.text().equals("Sunset") && t.x() > 426));
        class_2960 head = CapeManager.getHeadTexture("Alex");
        assertTrue(frame.textures().contains(head));
        // The head arrives from the backend: an 8x8 image in place of the missing texture.
        TestGame.until(() -> TestGame.client.method_1531().method_4619(head).uploaded().getWidth() == 8);
        TestGame.clickText("Leaf");
        assertTrue(TestGame.frame().textures().contains(CapeManager.getHeadTexture("MHF_Question")));
        assertTrue(TestGame.shows("Anonymous"));
    }
}
