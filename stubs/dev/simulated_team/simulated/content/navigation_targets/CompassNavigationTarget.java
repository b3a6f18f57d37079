// Stand-in for Simulated's compass navigation target, the target of CompassNavigationTargetMixin.
// Simulated's own look-up is not rebuilt: the plain body finds no target.
package dev.simulated_team.simulated.content.navigation_targets;

import dev.simulated_team.simulated.content.blocks.nav_table.NavTableBlockEntity;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class CompassNavigationTarget {
    public Vec3 getTarget(NavTableBlockEntity navTable, ItemStack compass) {
        return null;
    }
}
