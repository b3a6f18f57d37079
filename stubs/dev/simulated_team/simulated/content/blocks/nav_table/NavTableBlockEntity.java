// Stand-in for Simulated's nav table block entity: only the level it stands in, or none.
package dev.simulated_team.simulated.content.blocks.nav_table;

import net.minecraft.world.level.Level;

public class NavTableBlockEntity {
    private final Level level;

    public NavTableBlockEntity(Level level) {
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }
}
