package com.ralmeren.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralmeren.client.cape.CapeManager;

import java.awt.Robot;
import java.awt.event.InputEvent;

import net.minecraft.class_10055;
import net.minecraft.class_2960;
import net.minecraft.class_332;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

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

    static float bodyYaw() {
        return ((class_10055) preview().state()).field_53446;
    }

    /**
     * A real left-button drag in the window (Robot reaches the X server, as a person's mouse does),
     * from fromX to toX at y in scaled units, a frame a step; released once the preview's body yaw is
     * yawAfter.
     */
    static void drag(int fromX, int toX, int y, float yawAfter) throws Exception {
        long window = TestGame.client.method_22683().method_4490();
        int[] windowX = new int[1], windowY = new int[1];
        GLFW.glfwGetWindowPos(window, windowX, windowY);
        int scale = TestGame.client.method_22683().method_4495();
        Robot robot = new Robot();
        robot.mouseMove(windowX[0] + fromX * scale, windowY[0] + y * scale);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        TestGame.until(() -> GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS);
        for (int x = fromX + 10; x <= toX; x += 10) {
            robot.mouseMove(windowX[0] + x * scale, windowY[0] + y * scale);
            Thread.sleep(20);
            TestGame.frame();
        }
        TestGame.until(() -> bodyYaw() == yawAfter);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        TestGame.until(() -> GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_RELEASE);
    }

    @Test
    void dragAcrossThePreviewTurnsThePlayerButNotBelowIt() throws Exception {
        TestGame.openCatalogInWorld();
        TestGame.clickText("Wave");
        assertEquals(0, bodyYaw());
        drag(480, 520, 150, -40);
        // Below the preview, between the Elytra switch and the Rename and Delete buttons.
        drag(560, 600, 320, -40);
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
