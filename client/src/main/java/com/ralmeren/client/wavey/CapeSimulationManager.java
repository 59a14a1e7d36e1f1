package com.ralmeren.client.wavey;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10055;

// One cape simulation per player, kept by entity id
@Environment(EnvType.CLIENT)
public class CapeSimulationManager {
    private static final Map<Integer, StickSimulation> SIMULATIONS = new HashMap<>();

    public static StickSimulation getSimulation(int entityId) {
        return SIMULATIONS.computeIfAbsent(entityId, id -> new StickSimulation());
    }

    // Feeds this frame's position, body yaw, sneaking and water to the simulation and steps it
    public static void updateFromRenderState(StickSimulation simulation, class_10055 state) {
        simulation.update(state.field_53325, state.field_53326, state.field_53327, state.field_53446,
                state.field_53410, state.field_53458, System.nanoTime());
    }
}
