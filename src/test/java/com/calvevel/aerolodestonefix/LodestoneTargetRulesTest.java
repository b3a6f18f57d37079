/*
 * Checks the rules under those jobs by calling ServerCompassTargetUpdater and
 * LodestoneTargetResolver directly, without loading the mod through ExampleServer. The rules cover
 * how stored custom data is written and cleared, which levels are skipped, that reading writes
 * nothing, and how malformed or all-zero data is ignored.
 */
package com.calvevel.aerolodestonefix;

import static com.calvevel.aerolodestonefix.CompassJobsTest.LODESTONE;
import static com.calvevel.aerolodestonefix.example.ExampleServer.linkedCompass;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;
import java.util.UUID;

import dev.ryanhcode.sable.Sable;
import dev.simulated_team.simulated.content.navigation_targets.lodestone_compass_compatability.LodestoneTrackingMap;
import dev.simulated_team.simulated.index.SimDataComponents;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.LodestoneTracker;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** The rules that the compass and nav table jobs rest on. */
class LodestoneTargetRulesTest {
    final Level level = new Level(Level.OVERWORLD, false);
    final ItemStack compass = linkedCompass(LODESTONE);

    /**
     * Returns the same level so that it can wrap an argument; the sub-level covers only the
     * lodestone block, at offset 100 6 0.
     */
    static Level onSubLevel(Level level) {
        Sable.HELPER.moveSubLevel(level, LODESTONE, LODESTONE, new Vec3(100, 6, 0));
        return level;
    }

    @Test
    void storingAndClearingKeepOtherCustomDataAndDropStaleKeys() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("other", 1);
        // The copy is taken before the put, so the nested compound holds only a stale other key,
        // which the update must drop.
        tag.put("aerolodestonefix", tag.copy());
        compass.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        // The outer other survives, while the mod's compound is rewritten without the stale key.
        ServerCompassTargetUpdater.update(compass, onSubLevel(level));
        CompoundTag stored = compass.get(DataComponents.CUSTOM_DATA).copyTag();
        assertEquals(1, stored.getInt("other"));
        assertFalse(stored.getCompound("aerolodestonefix").contains("other"));

        // With no lodestone, the stored data is stale and goes; the rest stays.
        compass.set(DataComponents.LODESTONE_TRACKER, null);
        ServerCompassTargetUpdater.update(compass, level);
        CompoundTag left = compass.get(DataComponents.CUSTOM_DATA).copyTag();
        assertFalse(left.contains("aerolodestonefix"));
        assertEquals(1, left.getInt("other"));
    }

    @Test
    void clientLevelAndOtherDimensionChangeNothing() {
        // tryParse gives minecraft:the_nether, and create files it under the dimension registry.
        ResourceKey<Level> nether = ResourceKey.create(Registries.DIMENSION, ResourceLocation.tryParse("the_nether"));
        // A level made with true and a nether level, each with the sub-level placed, must both
        // leave the tracker tracked and add no custom data.
        for (Level elsewhere : new Level[] {onSubLevel(new Level(Level.OVERWORLD, true)), onSubLevel(new Level(nether, false))}) {
            ServerCompassTargetUpdater.update(compass, elsewhere);
            assertEquals(new LodestoneTracker(Optional.of(GlobalPos.of(Level.OVERWORLD, LODESTONE)), true), compass.get(DataComponents.LODESTONE_TRACKER));
            assertNull(compass.get(DataComponents.CUSTOM_DATA));
        }
    }

    @Test
    void readingChangesNothingAndIgnoresMalformedData() {
        ServerCompassTargetUpdater.update(compass, onSubLevel(level));
        CustomData stored = compass.get(DataComponents.CUSTOM_DATA);
        // The assertSame below shows that the resolver set no new CustomData on the stack.
        LodestoneTargetResolver.resolveItemTargetForLevel(level, compass);
        assertSame(stored, compass.get(DataComponents.CUSTOM_DATA));

        // copyTag returns a copy, but getCompound hands back the nested compound itself, so the
        // puts below edit tag; CustomData.of then copies it again.
        CompoundTag tag = stored.copyTag();
        // A string where an int is expected makes the stored source read as empty.
        tag.getCompound("aerolodestonefix").putString("source_x", "10");
        compass.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        assertTrue(LodestoneTargetResolver.storedSourceTarget(compass).isEmpty());

        tag.getCompound("aerolodestonefix").putInt("source_x", 10);
        // Capitals and spaces fail ResourceLocation.tryParse, so this dimension also reads as
        // empty.
        tag.getCompound("aerolodestonefix").putString("source_dimension", "Not A Dimension");
        compass.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        assertTrue(LodestoneTargetResolver.storedSourceTarget(compass).isEmpty());
    }

    @Test
    void simulatedAllZeroPositionCountsAsNone() {
        UUID compassId = UUID.randomUUID();
        compass.set(SimDataComponents.LODESTONE_COMPASS_SUBLEVEL_TRACKER, compassId);
        // An all-zero projected position is passed over, so Sable's offset decides: 10.5 64.5 10.5
        // plus 100 6 0 gives 110.5 70.5 10.5.
        LodestoneTrackingMap.getOrLoad(level).track(compassId, new Vector3d());
        assertEquals(Optional.of(new Vec3(110.5, 70.5, 10.5)), LodestoneTargetResolver.resolveItemTargetForLevel(onSubLevel(level), compass));
    }
}
