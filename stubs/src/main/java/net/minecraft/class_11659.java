// Stand-in for Minecraft 1.21.11 (intermediary names): only what the mod and the stand-in host call.
package net.minecraft;

/** OrderedRenderCommandQueue: where renderers submit what to draw. */
public interface class_11659 {
    /**
     * submitCustom: draws with the given layer by calling the renderer with the matrices' top entry
     * and a vertex consumer (declared on class_11785, RenderCommandQueue, in the game).
     */
    void method_73483(class_4587 matrices, class_1921 layer, class_11660 renderer);

    /** OrderedRenderCommandQueue.Custom: writes vertices for one submitted command. */
    @FunctionalInterface
    interface class_11660 {
        void render(class_4587.class_4665 entry, class_4588 vertexConsumer);
    }
}
