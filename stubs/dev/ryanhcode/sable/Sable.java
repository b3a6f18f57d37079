// Stand-in for Sable: the sub-levels placed in each level, each a box of plot blocks and the offset
// by which it now stands away from that box.
package dev.ryanhcode.sable;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class Sable {
    public static final Helper HELPER = new Helper();

    private Sable() {
    }

    public static final class Helper {
        private final Map<Level, Map<Plot, Vec3>> subLevels = new WeakHashMap<>();

        private record Plot(BlockPos min, BlockPos max) {
            boolean contains(BlockPos pos) {
                return min.getX() <= pos.getX() && pos.getX() <= max.getX()
                        && min.getY() <= pos.getY() && pos.getY() <= max.getY()
                        && min.getZ() <= pos.getZ() && pos.getZ() <= max.getZ();
            }
        }

        /** Places the sub-level whose plot spans min to max in the level, or moves it, so that it stands offset away from its plot. */
        public void moveSubLevel(Level level, BlockPos plotMin, BlockPos plotMax, Vec3 offset) {
            subLevels.computeIfAbsent(level, ignored -> new HashMap<>()).put(new Plot(plotMin, plotMax), offset);
        }

        /** A position inside a sub-level's plot is moved by its offset; any other comes back unchanged. */
        public Vec3 projectOutOfSubLevel(Level level, Vec3 position) {
            BlockPos block = BlockPos.containing(position);
            for (Map.Entry<Plot, Vec3> subLevel : subLevels.getOrDefault(level, Map.of()).entrySet()) {
                if (subLevel.getKey().contains(block)) {
                    Vec3 offset = subLevel.getValue();
                    return new Vec3(position.x() + offset.x(), position.y() + offset.y(), position.z() + offset.z());
                }
            }
            return position;
        }
    }
}
