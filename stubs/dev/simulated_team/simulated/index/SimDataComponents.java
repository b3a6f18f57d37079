// Stand-in for Simulated's item components: the id under which Simulated tracks a compass.
package dev.simulated_team.simulated.index;

import java.util.UUID;

import net.minecraft.core.component.DataComponentType;

public final class SimDataComponents {
    public static final DataComponentType<UUID> LODESTONE_COMPASS_SUBLEVEL_TRACKER = new DataComponentType<>();

    private SimDataComponents() {
    }
}
