/*
 * On the server, rewrites a compass's lodestone tracker to point at the projected position of its
 * lodestone. The original source is stored alongside it, so later calls keep projecting from the
 * source rather than from the rewritten target.
 */
package com.calvevel.aerolodestonefix;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.LodestoneTracker;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class ServerCompassTargetUpdater {
    private ServerCompassTargetUpdater() {
    }

    public static void update(ItemStack stack, Level level) {
        if (level == null || level.isClientSide) {
            return;
        }

        LodestoneTracker tracker = stack.get(DataComponents.LODESTONE_TRACKER);
        // With no tracker or no target, any stored positions are dropped so they cannot bring back
        // an old source.
        if (tracker == null || tracker.target().isEmpty()) {
            LodestoneTargetResolver.clearSourceTarget(stack);
            return;
        }

        // Captured before anything is stored or cleared, because the tracking decision below
        // depends on the state at entry.
        boolean hadStoredSource = LodestoneTargetResolver.storedSourceTarget(stack).isPresent();
        Optional<GlobalPos> sourceTarget = LodestoneTargetResolver.effectiveTarget(stack);
        if (sourceTarget.isEmpty() || !sourceTarget.get().dimension().equals(level.dimension())) {
            return;
        }

        Optional<Vec3> resolved = LodestoneTargetResolver.resolveItemTargetForLevel(level, stack);
        if (resolved.isEmpty()) {
            return;
        }

        BlockPos projectedBlockPos = BlockPos.containing(resolved.get());
        GlobalPos projectedTarget = GlobalPos.of(level.dimension(), projectedBlockPos);
        boolean projectedAwayFromSource = !projectedTarget.equals(sourceTarget.get());
        if (projectedAwayFromSource) {
            LodestoneTargetResolver.storeTargets(stack, sourceTarget.get(), projectedTarget);
        } else if (!hadStoredSource) {
            // Also removes a compound that is present but does not parse as a source.
            LodestoneTargetResolver.clearSourceTarget(stack);
        }

        // A tracked target is dropped by vanilla when no lodestone stands there. A projected
        // position need not hold one, so tracking is turned off, and back on at the source.
        boolean desiredTracked = !projectedAwayFromSource && (tracker.tracked() || hadStoredSource);
        // Example: a tracked compass whose source (10, 64, -3) projects to (100, 70, 5) gets
        // target (100, 70, 5) with tracking off; the component is only replaced when the target or
        // the flag differs.
        if (!tracker.target().get().equals(projectedTarget) || tracker.tracked() != desiredTracked) {
            stack.set(DataComponents.LODESTONE_TRACKER, new LodestoneTracker(Optional.of(projectedTarget), desiredTracked));
        }
    }
}
