// Stand-in for Simulated's server-side lodestone tracking map: per level, each tracked compass's projected position.
package dev.simulated_team.simulated.content.navigation_targets.lodestone_compass_compatability;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.world.level.Level;

import org.joml.Vector3d;

public final class LodestoneTrackingMap {
    private static final Map<Level, LodestoneTrackingMap> MAPS = new WeakHashMap<>();

    private final Map<UUID, LodestoneTrackingInformation> information = new HashMap<>();

    public record LodestoneTrackingInformation(Vector3d projectedPos) {
    }

    public static LodestoneTrackingMap getOrLoad(Level level) {
        return MAPS.computeIfAbsent(level, ignored -> new LodestoneTrackingMap());
    }

    public LodestoneTrackingInformation getInformation(UUID compassId) {
        return information.get(compassId);
    }

    /** Records where the lodestone that the compass follows now stands. */
    public void track(UUID compassId, Vector3d projectedPos) {
        information.put(compassId, new LodestoneTrackingInformation(projectedPos));
    }
}
