/*
 * While the client's field_1755 is a CapeSelectionScreen or UploadScreen, three class_1041 getters
 * return early at their head. method_4495 returns 3, and method_4486 and method_4502 return
 * method_4489 and method_4506 divided by 3 and rounded up. In every other case they run unchanged.
 */
package com.ralmeren.client.mixin;

import com.ralmeren.client.gui.CapeSelectionScreen;
import com.ralmeren.client.gui.UploadScreen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1041;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Forces a GUI scale of 3 while our custom screens are open.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_1041.class)
public class WindowMixin {

    private boolean shouldOverrideScale() {
        class_310 client = class_310.method_1551();
        // No client or no open screen means no override, so the game's own values apply.
        if(client == null || client.field_1755 == null) return false;

        return client.field_1755 instanceof CapeSelectionScreen || client.field_1755 instanceof UploadScreen;
    }

    @Inject(method = "method_4495", at = @At("HEAD"), cancellable = true)
    private void ralmeren$overrideScaleFactor(CallbackInfoReturnable<Integer> cir) {
        if (shouldOverrideScale()) cir.setReturnValue(3);
    }

    @Inject(method = "method_4486", at = @At("HEAD"), cancellable = true)
    private void ralmeren$overrideScaledWidth(CallbackInfoReturnable<Integer> cir) {
        if (shouldOverrideScale()) {
            class_1041 self = (class_1041) (Object) this;
            // Rounding up keeps a partly covered column, e.g. 1921 / 3.0 = 640.33 becomes 641.
            cir.setReturnValue((int) Math.ceil(self.method_4489() / 3.0));
        }
    }

    @Inject(method = "method_4502", at = @At("HEAD"), cancellable = true)
    private void ralmeren$overrideScaledHeight(CallbackInfoReturnable<Integer> cir) {
       if (shouldOverrideScale()) {
            class_1041 self = (class_1041) (Object) this;
            // Height uses the same rounding, e.g. 1080 / 3.0 gives exactly 360.
            cir.setReturnValue((int) Math.ceil(self.method_4506() / 3.0));
        }
    }
}
