/*
 * Hooks the vanilla compass's per-tick inventory update so that, once it ends, the same stack and
 * level are handed to ServerCompassTargetUpdater.
 */
package com.calvevel.aerolodestonefix.mixin;

import com.calvevel.aerolodestonefix.ServerCompassTargetUpdater;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.CompassItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CompassItem.class)
public abstract class CompassItemMixin {
    /**
     * TAIL runs the hook after the vanilla body, so anything the original tick wrote to the stack
     * is already in place when the updater reads it.
     */
    @Inject(method = "inventoryTick", at = @At("TAIL"))
    private void aerolodestonefix$syncProjectedLodestoneTarget(ItemStack stack, Level level, Entity entity,
                                                               int itemSlot, boolean isSelected, CallbackInfo ci) {
        ServerCompassTargetUpdater.update(stack, level);
    }
}
