// Stand-in for Minecraft's LodestoneTracker: where a lodestone compass points, and whether the lodestone is checked.
package net.minecraft.world.item.component;

import java.util.Optional;

import net.minecraft.core.GlobalPos;

public record LodestoneTracker(Optional<GlobalPos> target, boolean tracked) {
}
