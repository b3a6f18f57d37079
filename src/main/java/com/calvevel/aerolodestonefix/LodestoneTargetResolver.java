/*
 * Works out where a lodestone compass should point. It keeps the tracker's original lodestone
 * position and a second, projected position side by side in the stack's custom data, under one
 * compound. Reads prefer the stored source over the tracker component, so the tracker can be
 * rewritten to the projected position without losing the source. Projection goes through two
 * optional classes found by reflection on first use: one supplies a per-UUID projected position on
 * the server, and the other maps a position out of a sub-level through a static helper. When
 * either is absent or fails, calls fall back to the stored or unchanged position, and lookup
 * results are cached in volatile static fields behind double-checked locking.
 */
package com.calvevel.aerolodestonefix;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.LodestoneTracker;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class LodestoneTargetResolver {
    /**
     * Name of the compound in custom data that holds all the keys below; the dimension key is
     * shared by the source and projected positions, so the projected position has no dimension of
     * its own.
     */
    private static final String CUSTOM_DATA_ROOT = "aerolodestonefix";
    private static final String SOURCE_DIMENSION = "source_dimension";
    private static final String SOURCE_X = "source_x";
    private static final String SOURCE_Y = "source_y";
    private static final String SOURCE_Z = "source_z";
    private static final String PROJECTED_X = "projected_x";
    private static final String PROJECTED_Y = "projected_y";
    private static final String PROJECTED_Z = "projected_z";

    /**
     * Set once the lookup of the static HELPER and its projectOutOfSubLevel method has run,
     * whether or not it succeeded, so a missing class is searched for only once.
     */
    private static volatile boolean sableLookupAttempted;
    private static volatile Object sableHelper;
    private static volatile Method projectOutOfSubLevel;

    /**
     * Set after the first lookup phase in loadSimulatedReflection; the fields assigned in that
     * phase stay null when it failed.
     */
    private static volatile boolean simulatedLookupAttempted;
    private static volatile DataComponentType<?> simulatedTrackerComponent;
    private static volatile Method lodestoneMapGetOrLoad;
    /**
     * This and the next field are resolved from the return types of getOrLoad and getInformation
     * on each loadSimulatedReflection call that gets past its null check, not in the one-time
     * phase.
     */
    private static volatile Method lodestoneMapGetInformation;
    private static volatile Method lodestoneInformationProjectedPos;
    /**
     * Public double fields of the vector returned by projectedPos, read with getDouble.
     */
    private static volatile Field vector3dX;
    private static volatile Field vector3dY;
    private static volatile Field vector3dZ;

    private LodestoneTargetResolver() {
    }

    /**
     * Empty when the stack has no tracker component or the tracker holds no target.
     */
    public static Optional<GlobalPos> vanillaTarget(ItemStack stack) {
        LodestoneTracker tracker = stack.get(DataComponents.LODESTONE_TRACKER);
        if (tracker == null) {
            return Optional.empty();
        }
        return tracker.target();
    }

    /**
     * Prefers the stored source over the tracker, because update may have rewritten the tracker's
     * target to the projected position; without stored data this is just the tracker's own target.
     */
    public static Optional<GlobalPos> effectiveTarget(ItemStack stack) {
        Optional<GlobalPos> storedSource = storedSourceTarget(stack);
        return storedSource.isPresent() ? storedSource : vanillaTarget(stack);
    }

    /**
     * Rebuilds the original lodestone position from the stored compound; gives empty unless the
     * dimension is a string tag and x, y and z are all int tags, and also when the dimension
     * string is not a valid resource location.
     */
    public static Optional<GlobalPos> storedSourceTarget(ItemStack stack) {
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData == null || !customData.contains(CUSTOM_DATA_ROOT)) {
            return Optional.empty();
        }
        CompoundTag root = storedRoot(customData);
        if (root == null || !hasBlockPos(root, SOURCE_X, SOURCE_Y, SOURCE_Z)) {
            return Optional.empty();
        }

        ResourceLocation dimensionId = ResourceLocation.tryParse(root.getString(SOURCE_DIMENSION));
        if (dimensionId == null) {
            return Optional.empty();
        }
        ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, dimensionId);
        return Optional.of(GlobalPos.of(dimension, new BlockPos(
                root.getInt(SOURCE_X),
                root.getInt(SOURCE_Y),
                root.getInt(SOURCE_Z)
        )));
    }

    /**
     * Reads the projected block position and pairs it with the stored source dimension, with the
     * same key-type checks as the source read.
     */
    public static Optional<GlobalPos> storedProjectedTarget(ItemStack stack) {
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData == null) {
            return Optional.empty();
        }
        CompoundTag root = storedRoot(customData);
        if (root == null || !root.contains(SOURCE_DIMENSION, Tag.TAG_STRING) || !hasBlockPos(root, PROJECTED_X, PROJECTED_Y, PROJECTED_Z)) {
            return Optional.empty();
        }

        ResourceLocation dimensionId = ResourceLocation.tryParse(root.getString(SOURCE_DIMENSION));
        if (dimensionId == null) {
            return Optional.empty();
        }
        ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, dimensionId);
        return Optional.of(GlobalPos.of(dimension, new BlockPos(
                root.getInt(PROJECTED_X),
                root.getInt(PROJECTED_Y),
                root.getInt(PROJECTED_Z)
        )));
    }

    /**
     * Replaces the whole stored compound in one edit, so stale keys from an earlier call never
     * survive; the projected target's dimension is not written and is read back as the source
     * dimension. Custom-data keys outside the compound are kept.
     */
    public static void storeTargets(ItemStack stack, GlobalPos sourceTarget, GlobalPos projectedTarget) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            CompoundTag root = new CompoundTag();
            root.putString(SOURCE_DIMENSION, sourceTarget.dimension().location().toString());
            root.putInt(SOURCE_X, sourceTarget.pos().getX());
            root.putInt(SOURCE_Y, sourceTarget.pos().getY());
            root.putInt(SOURCE_Z, sourceTarget.pos().getZ());
            root.putInt(PROJECTED_X, projectedTarget.pos().getX());
            root.putInt(PROJECTED_Y, projectedTarget.pos().getY());
            root.putInt(PROJECTED_Z, projectedTarget.pos().getZ());
            tag.put(CUSTOM_DATA_ROOT, root);
        });
    }

    /**
     * Removes both stored positions together; the early return leaves the custom-data component
     * untouched on stacks that never had the compound.
     */
    public static void clearSourceTarget(ItemStack stack) {
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData == null || !customData.contains(CUSTOM_DATA_ROOT)) {
            return;
        }
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.remove(CUSTOM_DATA_ROOT);
        });
    }

    /**
     * Resolution order: the effective target must lie in this level's dimension, then the per-UUID
     * server position wins, then the sub-level projection of the source block centre is used.
     */
    public static Optional<Vec3> resolveItemTargetForLevel(Level level, ItemStack stack) {
        Optional<GlobalPos> sourceTarget = effectiveTarget(stack);
        if (sourceTarget.isEmpty() || level == null || !sourceTarget.get().dimension().equals(level.dimension())) {
            return Optional.empty();
        }

        Optional<Vec3> simulatedProjectedTarget = simulatedProjectedTarget(stack, level);
        if (simulatedProjectedTarget.isPresent()) {
            return simulatedProjectedTarget;
        }

        Optional<Vec3> resolved = resolveForLevel(level, sourceTarget.get());
        // A projection that lands in the source block means nothing moved it. For example, with no
        // helper, source (10, 64, -3) gives centre (10.5, 64.5, -2.5), whose block is the source
        // again. When a source is stored, the stored projected block centre is used instead, such
        // as (100, 70, 5) giving (100.5, 70.5, 5.5); with no projected position stored this yields
        // empty.
        if (storedSourceTarget(stack).isPresent() && resolved.isPresent() && BlockPos.containing(resolved.get()).equals(sourceTarget.get().pos())) {
            return storedProjectedTarget(stack).map(projected -> Vec3.atCenterOf(projected.pos()));
        }
        return resolved;
    }

    /**
     * Projects the block centre, so without a helper the result is the centre of the target block;
     * empty when the level is null or belongs to another dimension.
     */
    public static Optional<Vec3> resolveForLevel(Level level, GlobalPos target) {
        if (level == null || !target.dimension().equals(level.dimension())) {
            return Optional.empty();
        }

        Vec3 localOrWorldTarget = Vec3.atCenterOf(target.pos());
        return Optional.of(projectOutOfSubLevel(level, localOrWorldTarget));
    }

    /**
     * Fetches the level through a public getLevel method found on the object's runtime class. A
     * result that is not a Level, or any reflective failure, including an exception thrown inside
     * getLevel, gives empty.
     */
    public static Optional<Level> levelFromNavTable(Object navTableBlockEntity) {
        if (navTableBlockEntity == null) {
            return Optional.empty();
        }
        try {
            Object level = navTableBlockEntity.getClass().getMethod("getLevel").invoke(navTableBlockEntity);
            return level instanceof Level realLevel ? Optional.of(realLevel) : Optional.empty();
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return Optional.empty();
        }
    }

    /**
     * Returns the input unchanged whenever the helper is unavailable, the call throws, or the
     * result is not a Vec3.
     */
    public static Vec3 projectOutOfSubLevel(Level level, Vec3 position) {
        Method method = getProjectOutOfSubLevelMethod();
        // Read after the lookup call, because that call is what fills in sableHelper on first use.
        Object helper = sableHelper;
        if (method == null || helper == null) {
            return position;
        }
        try {
            Object projected = method.invoke(helper, level, position);
            return projected instanceof Vec3 vec ? vec : position;
        } catch (IllegalAccessException | InvocationTargetException | LinkageError ignored) {
            return position;
        }
    }

    /**
     * Server only: follows the UUID in the stack's tracker component through getOrLoad(level),
     * getInformation(uuid) and projectedPos(), and any null step gives empty.
     */
    public static Optional<Vec3> simulatedProjectedTarget(ItemStack stack, Level level) {
        if (level == null || level.isClientSide || !loadSimulatedReflection()) {
            return Optional.empty();
        }
        try {
            Object trackerId = stack.get(simulatedTrackerComponent);
            if (!(trackerId instanceof UUID uuid)) {
                return Optional.empty();
            }
            Object map = lodestoneMapGetOrLoad.invoke(null, level);
            if (map == null) {
                return Optional.empty();
            }
            Object information = lodestoneMapGetInformation.invoke(map, uuid);
            if (information == null) {
                return Optional.empty();
            }
            Object projectedPos = lodestoneInformationProjectedPos.invoke(information);
            if (projectedPos == null) {
                return Optional.empty();
            }

            double x = vector3dX.getDouble(projectedPos);
            double y = vector3dY.getDouble(projectedPos);
            double z = vector3dZ.getDouble(projectedPos);
            // A vector of exactly (0, 0, 0) is treated as no position.
            if (x == 0.0 && y == 0.0 && z == 0.0) {
                return Optional.empty();
            }
            return Optional.of(new Vec3(x, y, z));
        } catch (IllegalAccessException | InvocationTargetException | LinkageError ignored) {
            return Optional.empty();
        }
    }

    /**
     * Returns the compound only when the key holds a compound tag, otherwise null; copyTag copies
     * the custom data, so editing the result leaves the stack unchanged.
     */
    private static CompoundTag storedRoot(CustomData customData) {
        if (!customData.contains(CUSTOM_DATA_ROOT)) {
            return null;
        }
        CompoundTag tag = customData.copyTag();
        return tag.contains(CUSTOM_DATA_ROOT, Tag.TAG_COMPOUND) ? tag.getCompound(CUSTOM_DATA_ROOT) : null;
    }

    /**
     * Also requires the dimension string, so every position read shares that check; a missing key
     * or a key of another tag type fails it.
     */
    private static boolean hasBlockPos(CompoundTag root, String xKey, String yKey, String zKey) {
        return root.contains(SOURCE_DIMENSION, Tag.TAG_STRING)
                && root.contains(xKey, Tag.TAG_INT)
                && root.contains(yKey, Tag.TAG_INT)
                && root.contains(zKey, Tag.TAG_INT);
    }

    /**
     * Double-checked locking: the volatile flag is written last, so a thread that sees it true
     * also sees the fields set inside the lock. On any failure all first-phase fields are nulled,
     * so a partial lookup never counts as loaded.
     */
    private static boolean loadSimulatedReflection() {
        if (!simulatedLookupAttempted) {
            synchronized (LodestoneTargetResolver.class) {
                if (!simulatedLookupAttempted) {
                    try {
                        Class<?> simDataComponents = Class.forName("dev.simulated_team.simulated.index.SimDataComponents");
                        Class<?> lodestoneTrackingMap = Class.forName("dev.simulated_team.simulated.content.navigation_targets.lodestone_compass_compatability.LodestoneTrackingMap");
                        Class<?> vector3d = Class.forName("org.joml.Vector3d");
                        simulatedTrackerComponent = (DataComponentType<?>) simDataComponents.getField("LODESTONE_COMPASS_SUBLEVEL_TRACKER").get(null);
                        lodestoneMapGetOrLoad = lodestoneTrackingMap.getMethod("getOrLoad", Level.class);
                        vector3dX = vector3d.getField("x");
                        vector3dY = vector3d.getField("y");
                        vector3dZ = vector3d.getField("z");
                    } catch (ReflectiveOperationException | LinkageError ignored) {
                        simulatedTrackerComponent = null;
                        lodestoneMapGetOrLoad = null;
                        vector3dX = null;
                        vector3dY = null;
                        vector3dZ = null;
                    }
                    simulatedLookupAttempted = true;
                }
            }
        }
        // Checked on every call, including calls made after the one-time lookup has finished.
        if (simulatedTrackerComponent == null
                || lodestoneMapGetOrLoad == null
                || vector3dX == null
                || vector3dY == null
                || vector3dZ == null) {
            return false;
        }
        // Runs on each call that passes the null check. It derives the map and information classes
        // from method return types rather than from class names, and returns false if either
        // method is missing.
        try {
            Class<?> lodestoneTrackingMap = lodestoneMapGetOrLoad.getReturnType();
            lodestoneMapGetInformation = lodestoneTrackingMap.getMethod("getInformation", UUID.class);
            Class<?> lodestoneTrackingInformation = lodestoneMapGetInformation.getReturnType();
            lodestoneInformationProjectedPos = lodestoneTrackingInformation.getMethod("projectedPos");
            return true;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Uses the same once-only locking as loadSimulatedReflection. The method is looked up on the
     * runtime class of the static HELPER object with (Level, Vec3) parameters, and both fields are
     * nulled if any step fails.
     */
    private static Method getProjectOutOfSubLevelMethod() {
        if (!sableLookupAttempted) {
            synchronized (LodestoneTargetResolver.class) {
                if (!sableLookupAttempted) {
                    try {
                        Class<?> sableClass = Class.forName("dev.ryanhcode.sable.Sable");
                        Object helper = sableClass.getField("HELPER").get(null);
                        sableHelper = helper;
                        projectOutOfSubLevel = helper.getClass().getMethod("projectOutOfSubLevel", Level.class, Vec3.class);
                    } catch (ReflectiveOperationException | LinkageError ignored) {
                        sableHelper = null;
                        projectOutOfSubLevel = null;
                    }
                    sableLookupAttempted = true;
                }
            }
        }
        return projectOutOfSubLevel;
    }
}
