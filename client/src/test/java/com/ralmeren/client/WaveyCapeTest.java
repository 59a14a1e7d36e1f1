/*
 * Compares the vertices a started game draws for a caped player with a direct render of the same
 * cape, then drives StickSimulation at fixed speeds and measures its points. TestGame starts once
 * for the class; the simulation helpers share no state.
 */
package com.ralmeren.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralmeren.client.cape.CapeManager;
import com.ralmeren.client.wavey.StickSimulation;
import com.ralmeren.client.wavey.WaveyCapeRenderer;

import net.minecraft.class_12249;
import net.minecraft.class_4587;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.host.CountingCommandQueue;
import standin.host.WorldView;

class WaveyCapeTest {
    /**
     * Time added per step: step i passes i * STEP, so step 3 passes 150,000,000.
     */
    static final long STEP = 50_000_000L;

    @BeforeAll
    static void start() throws Exception {
        TestGame.start();
    }

    @Test
    void capeFeatureRendererDrawsTheWaveyCapeOnlyForPlayersWithACape() {
        // Expected count: the cape renderer run once into a counting queue with a fresh
        // simulation, on the same texture's layer.
        CountingCommandQueue queue = new CountingCommandQueue();
        queue.method_73483(new class_4587(), class_12249.method_75982(CapeManager.getCape("steve_wave").texture()),
                (entry, consumer) -> WaveyCapeRenderer.render(entry, consumer, 0, 0, new StickSimulation(), false, 0));
        // Reset on both sides so no world from another test leaks in or out.
        TestGame.reset();
        TestGame.clickText("Singleplayer");
        // Polls until the second shown player has a cape; comparing earlier could count a render
        // without one.
        TestGame.until(() -> TestGame.client.worldView().shown().get(1).cape() != null);
        WorldView.Shown notch = TestGame.client.worldView().shown().get(1);
        assertEquals(queue.vertices(), notch.vertices());
        WorldView.Shown dinnerbone = TestGame.client.worldView().shown().get(3);
        assertNull(dinnerbone.cape());
        assertEquals(0, dinnerbone.vertices());
        TestGame.reset();
    }

    static StickSimulation run(StickSimulation simulation, double speed, int steps) {
        // The third argument grows by speed each step, so 0.3 reaches 30 after 100 steps and 0
        // stays put.
        for (int i = 1; i <= steps; i++) simulation.update(0, 64, speed * i, 0, false, false, i * STEP);
        return simulation;
    }

    static void assertSticksKeepTheirLength(StickSimulation simulation) {
        for (int i = 1; i < simulation.getPointCount(); i++) {
            double dx = simulation.getX(i, 1) - simulation.getX(i - 1, 1);
            double dy = simulation.getY(i, 1) - simulation.getY(i - 1, 1);
            double dz = simulation.getZ(i, 1) - simulation.getZ(i - 1, 1);
            // Each neighbouring pair must sit LENGTH / (points - 1) apart, within 1e-4; with 5
            // points that is a quarter of LENGTH.
            assertEquals(StickSimulation.LENGTH / (simulation.getPointCount() - 1), Math.sqrt(dx * dx + dy * dy + dz * dz), 1e-4);
        }
    }

    @Test
    void atRestTheCapeHangsBelowTheShouldersAndMovingForwardSwingsItBack() {
        StickSimulation rest = run(new StickSimulation(), 0, 100);
        assertSticksKeepTheirLength(rest);
        int tip = rest.getPointCount() - 1;
        assertEquals(StickSimulation.LENGTH, rest.getY(tip, 1), 1e-3);
        // Facing +z at yaw 0 and walking that way: the tip rises and streams out behind.
        StickSimulation moving = run(new StickSimulation(), 0.3, 100);
        assertSticksKeepTheirLength(moving);
        assertTrue(moving.getZ(tip, 1) > rest.getZ(tip, 1) + 0.3);
        assertTrue(moving.getY(tip, 1) < rest.getY(tip, 1) - 0.1);
    }
}
