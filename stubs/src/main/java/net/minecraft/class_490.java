// Stand-in for Minecraft 1.21.11 (intermediary names): only what the mod and the stand-in host call.
package net.minecraft;

/** InventoryScreen's entity drawing. */
public class class_490 {
    private class_490() {}

    /** The render state the entity preview draws from: a player's carries its skin and chest item. */
    public static class_10017 extractRenderState(class_1309 entity) {
        class_10017 state;
        if (entity instanceof class_742 player) {
            class_10055 playerState = new class_10055();
            playerState.field_53520 = player.method_52814();
            playerState.field_53528 = player.method_5628();
            playerState.field_53446 = player.field_6283;
            playerState.elytra = player.method_6118(class_1304.field_6174).method_7909() == class_1802.field_8833;
            state = playerState;
        } else {
            state = new class_10017();
        }
        state.field_53325 = entity.method_23317();
        state.field_53326 = entity.method_23318();
        state.field_53327 = entity.method_23321();
        return state;
    }

    /** The game's drawing of an entity in a box: here through the same entity preview. */
    public static void method_2486(class_332 context, int x1, int y1, int x2, int y2, int size, float scale,
                                   float mouseX, float mouseY, class_1309 entity) {
        context.method_70856(extractRenderState(entity), size, new org.joml.Vector3f(), new org.joml.Quaternionf(),
                null, x1, y1, x2, y2);
    }
}
