/*
 * Invoker for class_437's method_37063, so GameMenuScreenMixin and TitleScreenMixin can cast a
 * screen to this type and register their cape button on it.
 */
package com.ralmeren.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_364;
import net.minecraft.class_4068;
import net.minecraft.class_437;
import net.minecraft.class_6379;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Environment(EnvType.CLIENT)
@Mixin(class_437.class)
public interface ScreenAccessor {
    @Invoker("method_37063")
    <T extends class_364 & class_4068 & class_6379> T ralmeren$addDrawableChild(T child);
}
