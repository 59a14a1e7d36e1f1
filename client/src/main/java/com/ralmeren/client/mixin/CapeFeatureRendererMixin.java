/*
 * Replaces the normal cape draw with a simulated wavy cape when wavey capes are enabled and the
 * render state carries a cape texture. It fetches the simulation keyed by a render-state field and
 * updates it from the current state. It then applies the model's root and body transforms and
 * queues a draw whose callback passes the simulation and partial tick to WaveyCapeRenderer.
 */
package com.ralmeren.client.mixin;

import com.ralmeren.client.cape.CapeManager;
import com.ralmeren.client.wavey.CapeSimulationManager;
import com.ralmeren.client.wavey.StickSimulation;
import com.ralmeren.client.wavey.WaveyCapeRenderer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10055;
import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_591;
import net.minecraft.class_972;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Replace the cape rendering entirely when wavey capes are enabled
@Environment(EnvType.CLIENT)
@Mixin(class_972.class) // CapeFeatureRenderer
public class CapeFeatureRendererMixin {

    /**
     * Injected at HEAD and cancellable, so cancelling at the end skips the original method body
     * entirely.
     */
    @Inject(method = "method_4177(Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;ILnet/minecraft/class_10055;FF)V", at = @At("HEAD"), cancellable = true)
    private void ralmeren$renderWaveyCape(
            class_4587 matrices,
            class_11659 orderedRenderCommandQueue,
            int light,
            class_10055 playerRenderState,
            float limbAngle,
            float limbDistance,
            CallbackInfo ci
    ) {
        // Only intercept cases with a valid cape texture.
        if (!CapeManager.isWaveyCapesEnabled() || playerRenderState.field_53520 == null || playerRenderState.field_53520.comp_1627() == null) {
            // Returning without cancelling leaves the original cape rendering in place, so a
            // disabled setting or missing texture still draws normally.
            return;
        }

        StickSimulation simulation = CapeSimulationManager.getSimulation(playerRenderState.field_53528);
        // The simulation is updated before the draw is queued, so the queued callback reads this
        // frame's state.
        CapeSimulationManager.updateFromRenderState(simulation, playerRenderState);

        matrices.method_22903();

        class_591 playerModel = ((class_972) (Object) this).method_17165();

        // Apply the model's root and body transforms so the cape follows the player's body.
        playerModel.method_63512().method_22703(matrices);
        playerModel.field_3391.method_22703(matrices);

        float tickDelta = class_310.method_1551().method_61966().method_60637(false);

        orderedRenderCommandQueue.method_73483(
            matrices,
            class_12249.method_75982(playerRenderState.field_53520.comp_1627().comp_3627()),
            (matricesEntry, vertexConsumer) -> WaveyCapeRenderer.render(
                matricesEntry,
                vertexConsumer,
                light,
                    class_4608.field_21444,
                simulation,
                playerRenderState.field_53458,
                tickDelta
            )
        );

        // Pairs with the earlier matrix call so the body transforms don't carry over to later
        // rendering; cancelling afterwards keeps the original cape from also being drawn.
        matrices.method_22909();
        ci.cancel();
    }
}
