/*
 * Replaces the nav table's compass target lookup, resolving a compass item's target through
 * LodestoneTargetResolver with a level taken from the nav table block entity.
 */
package com.calvevel.aerolodestonefix.mixin;

import com.calvevel.aerolodestonefix.LodestoneTargetResolver;

import dev.simulated_team.simulated.content.blocks.nav_table.NavTableBlockEntity;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * remap is off because the target is a mod class named by string, not a Minecraft class with
 * mapped names.
 */
@Mixin(targets = "dev.simulated_team.simulated.content.navigation_targets.CompassNavigationTarget", priority = 500, remap = false)
public abstract class CompassNavigationTargetMixin {
    @Inject(method = "getTarget", at = @At("HEAD"), cancellable = true)
    private void aerolodestonefix$useVanillaLodestoneTarget(final NavTableBlockEntity navBE, final ItemStack self,
                                                            final CallbackInfoReturnable<Vec3> cir) {
        // Setting a return value here cancels the original getTarget on every call; when no level
        // or no target is found, null is returned.
        cir.setReturnValue(LodestoneTargetResolver.levelFromNavTable(navBE)
            .flatMap(level -> LodestoneTargetResolver.resolveItemTargetForLevel(level, self))
            .orElse(null));
    }
}
