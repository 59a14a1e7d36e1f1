/*
 * Hooks the return of method_52814 on class_742 and puts this mod's cape texture into the
 * class_8685 it gives back. The client's own player uses CapeManager's selected id if one is set,
 * and otherwise its equipped cape. Any other player uses the id CapeNetwork last polled for its
 * UUID. When no CapeInfo results, or CapeCatalog rejects its id, the original value is kept.
 */
package com.ralmeren.client.mixin;

import com.ralmeren.cape.CapeCatalog;
import com.ralmeren.client.cape.CapeInfo;
import com.ralmeren.client.cape.CapeManager;
import com.ralmeren.client.network.CapeNetwork;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_12079;
import net.minecraft.class_310;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_8685;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces the cape portion of the skin texture with our custom cape PNG.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_742.class)
public class AbstractClientPlayerEntityMixin {

    @Inject(method = "method_52814", at = @At("RETURN"), cancellable = true)
    private void ralmeren$overrideSkinTextures(CallbackInfoReturnable<class_8685> cir) {
	class_742 self = (class_742) (Object) this;

	class_746 player = class_310.method_1551().field_1724;
	if (player == null) return;

	CapeInfo info;

	// The entity's UUID is compared with the client's own player to choose the cape source, so
	// both must exist first.
	if (player.method_5667().equals(self.method_5667())) {
	    if (CapeManager.getSelectedId() != null) {
		info = CapeManager.getCape(CapeManager.getSelectedId());
	    } else {
		info = CapeManager.getEquippedCape();
	    }
	} else {
	    String capeId = CapeNetwork.getCape(self.method_5667());
	    info = CapeManager.getCape(capeId);
	}

	if (info == null || CapeCatalog.isRejected(info.id())) {
	    return;
	}

	// Reached only once a cape has passed both checks, so players left unchanged never trigger it.
	CapeManager.onCapeApplied();

	class_12079.class_12080 capeTexture = new class_12079.class_12080(info.texture(), "");

	class_8685 original = cir.getReturnValue();
	// The same texture object fills the second and third components, while the first, fourth and
	// fifth are copied from the original result.
	cir.setReturnValue(new class_8685(
		original.comp_1626(),
		capeTexture,
		capeTexture,
		original.comp_1629(),
		original.comp_1630()
	));
    }

}
