/*
 * Tests each compass and nav table job end to end through ExampleServer.load, which applies the
 * mod's mixins, against a compass linked to a lodestone at 10 64 10. JUnit makes a new instance
 * for each test, so each test starts with its own level and compass.
 */
package com.calvevel.aerolodestonefix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;
import java.util.UUID;

import com.calvevel.aerolodestonefix.example.ExampleServer;
import com.calvevel.aerolodestonefix.mixin.CompassItemMixin;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import dev.ryanhcode.sable.Sable;
import dev.simulated_team.simulated.content.blocks.nav_table.NavTableBlockEntity;
import dev.simulated_team.simulated.content.navigation_targets.CompassNavigationTarget;
import dev.simulated_team.simulated.content.navigation_targets.lodestone_compass_compatability.LodestoneTrackingMap;
import dev.simulated_team.simulated.index.SimDataComponents;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.CompassItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.LodestoneTracker;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** One test a job, through the mod as the example host loads it and weaves its mixins. */
class CompassJobsTest {
    /**
     * Shared with LodestoneTargetRulesTest through a static import.
     */
    static final BlockPos LODESTONE = new BlockPos(10, 64, 10);

    final Level level = new Level(Level.OVERWORLD, false);
    final ItemStack compass = ExampleServer.linkedCompass(LODESTONE);

    static LodestoneTracker untrackedAt(int x, int y, int z) {
        return new LodestoneTracker(Optional.of(GlobalPos.of(Level.OVERWORLD, new BlockPos(x, y, z))), false);
    }

    /**
     * The plot is the lodestone's block alone, so only positions inside that block are moved.
     */
    void moveSubLevel(double dx, double dy, double dz) {
        Sable.HELPER.moveSubLevel(level, LODESTONE, LODESTONE, new Vec3(dx, dy, dz));
    }

    void tick(ExampleServer server) throws ReflectiveOperationException {
        // Slot 0, not selected; each tick runs the plain body and then the TAIL handlers.
        server.inventoryTick(new CompassItem(), compass, level, new Entity(), 0, false);
    }

    @Test
    void modFilesNameTheModAndBothMixins() throws Exception {
        String modsToml = ExampleServer.resource("META-INF/neoforge.mods.toml");
        assertTrue(modsToml.contains("modId = \"" + AeroLodestoneFix.MOD_ID + "\""));
        assertTrue(modsToml.contains("config = \"aerolodestonefix.mixins.json\""));
        JsonObject config = new Gson().fromJson(ExampleServer.resource("aerolodestonefix.mixins.json"), JsonObject.class);
        assertEquals(CompassItemMixin.class.getPackageName(), config.get("package").getAsString());
        assertEquals("[\"CompassItemMixin\",\"CompassNavigationTargetMixin\"]", config.get("mixins").toString());
    }

    @Test
    void compassFollowsTheSubLevelAndKeepsItsLastProjection() throws Exception {
        ExampleServer server = ExampleServer.load();
        moveSubLevel(100, 6, 0);
        tick(server);
        assertEquals(untrackedAt(110, 70, 10), compass.get(DataComponents.LODESTONE_TRACKER));
        assertEquals(Optional.of(GlobalPos.of(Level.OVERWORLD, LODESTONE)), LodestoneTargetResolver.storedSourceTarget(compass));

        moveSubLevel(120, 6, 5);
        tick(server);
        assertEquals(untrackedAt(130, 70, 15), compass.get(DataComponents.LODESTONE_TRACKER));

        moveSubLevel(0, 0, 0);
        tick(server);
        assertEquals(untrackedAt(130, 70, 15), compass.get(DataComponents.LODESTONE_TRACKER));
        assertEquals(Optional.of(GlobalPos.of(Level.OVERWORLD, new BlockPos(130, 70, 15))), LodestoneTargetResolver.storedProjectedTarget(compass));
    }

    @Test
    void simulatedTrackingMapWinsOverSable() throws Exception {
        UUID compassId = UUID.randomUUID();
        compass.set(SimDataComponents.LODESTONE_COMPASS_SUBLEVEL_TRACKER, compassId);
        LodestoneTrackingMap.getOrLoad(level).track(compassId, new Vector3d(50.5, 70.5, 50.5));
        moveSubLevel(100, 6, 0);
        ExampleServer server = ExampleServer.load();
        tick(server);
        assertEquals(untrackedAt(50, 70, 50), compass.get(DataComponents.LODESTONE_TRACKER));

        LodestoneTrackingMap.getOrLoad(level).track(compassId, new Vector3d(10.5, 64.5, 10.5));
        tick(server);
        assertEquals(new LodestoneTracker(Optional.of(GlobalPos.of(Level.OVERWORLD, LODESTONE)), true), compass.get(DataComponents.LODESTONE_TRACKER));
    }

    @Test
    void navTableAimsAtTheResolvedPositionOrNothing() throws Exception {
        ExampleServer server = ExampleServer.load();
        moveSubLevel(100, 6, 0);
        CompassNavigationTarget target = new CompassNavigationTarget();
        NavTableBlockEntity navTable = new NavTableBlockEntity(level);
        assertEquals(new Vec3(110.5, 70.5, 10.5), server.getTarget(target, navTable, compass));
        tick(server);
        moveSubLevel(0, 0, 0);
        assertEquals(new Vec3(110.5, 70.5, 10.5), server.getTarget(target, navTable, compass));
        assertNull(server.getTarget(target, new NavTableBlockEntity(null), compass));
    }
}
