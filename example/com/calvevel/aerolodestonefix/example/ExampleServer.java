/*
 * Boots the mod as a NeoForge host would: it reads the mods.toml for the mod id and the mixin
 * config, constructs the @Mod class, and maps every @Inject handler of each listed mixin to a key
 * made of target class, method name and injection point. inventoryTick and getTarget act as the
 * woven targets. Each runs the plain body along with the handlers keyed for its TAIL or HEAD, and
 * HEAD handlers may cancel and supply the return value. main moves a lodestone's sub-level through
 * a series of ticks and prints what three compasses and two nav tables see. A server built without
 * load has no handlers, so both call methods then run only the plain body.
 */
package com.calvevel.aerolodestonefix.example;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.calvevel.aerolodestonefix.AeroLodestoneFix;
import com.calvevel.aerolodestonefix.LodestoneTargetResolver;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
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
import net.neoforged.fml.common.Mod;

import org.joml.Vector3d;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.spongepowered.asm.util.Annotations;

/**
 * The example that starts the mod, playing the host's part: NeoForge's loader, Mixin's weaving, and
 * a server level of the game with Sable's sub-level and Simulated's tracking map and nav tables.
 */
public final class ExampleServer {
    /**
     * One instance of the generated subclass is shared by every handler of the same mixin class.
     */
    private record Handler(Object mixin, Method method) {
    }

    /** Handlers by "target class#method@injection point". */
    private final Map<String, List<Handler>> handlers = new HashMap<>();

    public static ExampleServer load() throws Exception {
        String modsToml = resource("META-INF/neoforge.mods.toml");
        String modId = tomlValue(modsToml, "modId");
        if (!AeroLodestoneFix.class.getAnnotation(Mod.class).value().equals(modId)) {
            throw new IllegalStateException("no @Mod class carries the mod id " + modId);
        }
        // Constructs the mod through its public no-argument constructor, before any mixin is
        // applied.
        AeroLodestoneFix.class.getConstructor().newInstance();

        JsonObject config = new Gson().fromJson(resource(tomlValue(modsToml, "config")), JsonObject.class);
        ExampleServer server = new ExampleServer();
        for (JsonElement mixin : config.getAsJsonArray("mixins")) {
            // Each class name is the config's package plus the entry, e.g. the package of
            // CompassItemMixin plus "CompassItemMixin"; Class.forName also initializes the class.
            server.apply(Class.forName(config.get("package").getAsString() + "." + mixin.getAsString()));
        }
        return server;
    }

    /** @Mixin is kept in the class file only, so it is read from there, as Mixin does. */
    private void apply(Class<?> mixinClass) throws Exception {
        ClassNode mixinNode = new ClassNode();
        // Reads the class file that sits beside the class in its own package; flags 0 parse the
        // whole file, invisible annotations included.
        try (InputStream in = mixinClass.getResourceAsStream(mixinClass.getSimpleName() + ".class")) {
            new ClassReader(in).accept(mixinNode, 0);
        }
        AnnotationNode mixin = Annotations.getInvisible(mixinNode, Mixin.class);
        // String targets are taken as written; the true argument yields an empty list when a key
        // is absent, so either key may be left out.
        List<String> targets = new ArrayList<>(Annotations.<String>getValue(mixin, "targets", true));
        // Class targets become dotted binary names such as net.minecraft.world.item.CompassItem,
        // the same form Class.getName gives at the call sites.
        for (Type target : Annotations.<Type>getValue(mixin, "value", true)) {
            targets.add(target.getClassName());
        }
        // Made once per mixin class, before its methods are scanned.
        Object instance = instantiate(mixinClass);
        for (Method method : mixinClass.getDeclaredMethods()) {
            Inject inject = method.getAnnotation(Inject.class);
            if (inject == null) {
                continue;
            }
            // Lets invoke reach handlers declared private.
            method.setAccessible(true);
            for (String target : targets) {
                for (String name : inject.method()) {
                    for (At at : inject.at()) {
                        // One entry per target, method name and injection point, e.g.
                        // net.minecraft.world.item.CompassItem#inventoryTick@TAIL. Names are
                        // matched exactly, so a handler runs only if its key matches the key a
                        // call site builds.
                        handlers.computeIfAbsent(target + "#" + name + "@" + at.value(), key -> new ArrayList<>()).add(new Handler(instance, method));
                    }
                }
            }
        }
    }

    /** A mixin class is abstract; its handlers run on an instance of a bare subclass defined here. */
    private static Object instantiate(Class<?> mixinClass) throws Exception {
        // The subclass takes the mixin's name with $Applied appended, which keeps it in the
        // mixin's package, as defineHiddenClass requires of a lookup on that class.
        String superName = Type.getInternalName(mixinClass);
        // Flags 0 make ASM compute neither stack sizes nor frames, so visitMaxs below must supply
        // them: one stack slot and one local, both for this.
        ClassWriter writer = new ClassWriter(0);
        writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, superName + "$Applied", null, superName, null);
        MethodVisitor constructor = writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        constructor.visitVarInsn(Opcodes.ALOAD, 0);
        // The constructor only calls the mixin's no-argument constructor, so each mixin needs one
        // that the subclass can reach.
        constructor.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "<init>", "()V", false);
        constructor.visitInsn(Opcodes.RETURN);
        constructor.visitMaxs(1, 1);
        writer.visitEnd();
        // A hidden class has no name to look it up by, so the instance is made through
        // lookupClass; true initializes the class at once.
        return MethodHandles.privateLookupIn(mixinClass, MethodHandles.lookup()).defineHiddenClass(writer.toByteArray(), true).lookupClass().getConstructor().newInstance();
    }

    /**
     * Runs the handlers registered at the point in order, passing the same arguments to each; an
     * unknown point runs none. A handler that throws surfaces as InvocationTargetException, and
     * the handlers after it are skipped.
     */
    private void call(String point, Object... arguments) throws ReflectiveOperationException {
        for (Handler handler : handlers.getOrDefault(point, List.of())) {
            handler.method().invoke(handler.mixin(), arguments);
        }
    }

    public void inventoryTick(CompassItem item, ItemStack stack, Level level, Entity entity, int slot, boolean selected) throws ReflectiveOperationException {
        item.inventoryTick(stack, level, entity, slot, selected);
        // The body runs first, then the TAIL handlers with a callback that cannot be cancelled.
        // Handlers run on the mixin instance, so item itself never reaches them.
        call(CompassItem.class.getName() + "#inventoryTick@TAIL", stack, level, entity, slot, selected, new CallbackInfo("inventoryTick", false));
    }

    public Vec3 getTarget(CompassNavigationTarget target, NavTableBlockEntity navTable, ItemStack compass) throws ReflectiveOperationException {
        // Cancellable, so a HEAD handler can set a return value.
        CallbackInfoReturnable<Vec3> callback = new CallbackInfoReturnable<>("getTarget", true);
        call(CompassNavigationTarget.class.getName() + "#getTarget@HEAD", navTable, compass, callback);
        // A cancelled callback supplies the result and the plain body is skipped; otherwise the
        // plain body runs.
        return callback.isCancelled() ? callback.getReturnValue() : target.getTarget(navTable, compass);
    }

    public static String resource(String name) throws IOException {
        // Looked up through the class loader, so names take no leading slash; a missing resource
        // gives a null stream, and readAllBytes then throws NullPointerException.
        try (InputStream in = ExampleServer.class.getClassLoader().getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String tomlValue(String toml, String key) {
        // Matches the first line holding key = "value", with spaces optional around the =; e.g.
        // config = "aerolodestonefix.mixins.json" gives aerolodestonefix.mixins.json. Unquoted
        // values and absent keys give null.
        Matcher matcher = Pattern.compile("(?m)^\\s*" + key + "\\s*=\\s*\"([^\"]*)\"").matcher(toml);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** Arguments: the lodestone's x y z, then one sub-level offset dx dy dz a server tick. */
    public static void main(String[] args) throws Exception {
        // With no arguments, the lodestone stands at 10 64 10 and three ticks follow at offsets
        // 100 6 0, 120 6 5 and 0 0 0; the last puts the sub-level back on its plot.
        String[] input = args.length > 0 ? args : "10 64 10  100 6 0  120 6 5  0 0 0".split("\\s+");
        // Needs the three lodestone numbers plus at least one whole offset triple.
        if (input.length < 6 || input.length % 3 != 0) {
            throw new IllegalArgumentException("usage: x y z dx dy dz [dx dy dz ...]");
        }
        ExampleServer server = load();
        Level level = new Level(Level.OVERWORLD, false);
        BlockPos lodestone = new BlockPos(Integer.parseInt(input[0]), Integer.parseInt(input[1]), Integer.parseInt(input[2]));
        // The plot spans two blocks each way, so with the default 10 64 10 it covers 8 to 12 on
        // each axis and carries the first lodestone.
        BlockPos plotMin = new BlockPos(lodestone.getX() - 2, lodestone.getY() - 2, lodestone.getZ() - 2);
        BlockPos plotMax = new BlockPos(lodestone.getX() + 2, lodestone.getY() + 2, lodestone.getZ() + 2);
        // Eight blocks along x, outside the plot, so Sable leaves it in place and only Simulated's
        // tracking map moves it, through compass B's id.
        BlockPos secondLodestone = new BlockPos(lodestone.getX() + 8, lodestone.getY(), lodestone.getZ());
        Vec3 secondCentre = Vec3.atCenterOf(secondLodestone);
        UUID trackedBySimulated = UUID.randomUUID();

        String[] names = {"compass A", "compass B", "compass with no lodestone"};
        ItemStack[] compasses = {linkedCompass(lodestone), linkedCompass(secondLodestone), new ItemStack()};
        // Only compass B carries the Simulated id, so only B is followed through the tracking map.
        compasses[1].set(SimDataComponents.LODESTONE_COMPASS_SUBLEVEL_TRACKER, trackedBySimulated);
        NavTableBlockEntity navTable = new NavTableBlockEntity(level);

        // i starts after the lodestone triple, and i / 3 numbers the ticks from 1.
        for (int i = 3; i < input.length; i += 3) {
            Vec3 offset = new Vec3(Double.parseDouble(input[i]), Double.parseDouble(input[i + 1]), Double.parseDouble(input[i + 2]));
            // Reusing the same plot each tick replaces its offset, so the one sub-level moves
            // rather than a second one being added.
            Sable.HELPER.moveSubLevel(level, plotMin, plotMax, offset);
            // Simulated records the second lodestone's centre plus the offset, e.g. 18.5 64.5 10.5
            // plus 100 6 0 gives 118.5 70.5 10.5.
            LodestoneTrackingMap.getOrLoad(level).track(trackedBySimulated,
                    new Vector3d(secondCentre.x() + offset.x(), secondCentre.y() + offset.y(), secondCentre.z() + offset.z()));

            System.out.println("tick " + i / 3 + ", sub-level offset " + offset);
            for (int c = 0; c < compasses.length; c++) {
                server.inventoryTick(new CompassItem(), compasses[c], level, new Entity(), c, false);
                // Read after the TAIL handlers, so it shows what they wrote.
                LodestoneTracker tracker = compasses[c].get(DataComponents.LODESTONE_TRACKER);
                System.out.println("  " + names[c] + ": tracker "
                        + (tracker == null ? "none" : blockOf(tracker.target()) + (tracker.tracked() ? " tracked" : " untracked"))
                        + ", stored source " + blockOf(LodestoneTargetResolver.storedSourceTarget(compasses[c]))
                        + ", stored projection " + blockOf(LodestoneTargetResolver.storedProjectedTarget(compasses[c])));
            }
            System.out.println("  nav table holding compass A: " + server.getTarget(new CompassNavigationTarget(), navTable, compasses[0]));
            // A nav table with no level; the tests expect null for this case.
            System.out.println("  nav table with no level: " + server.getTarget(new CompassNavigationTarget(), new NavTableBlockEntity(null), compasses[0]));
        }
    }

    public static ItemStack linkedCompass(BlockPos lodestone) {
        ItemStack stack = new ItemStack();
        // Linked to an overworld block and tracked, as a compass bound to a placed lodestone is.
        stack.set(DataComponents.LODESTONE_TRACKER, new LodestoneTracker(Optional.of(GlobalPos.of(Level.OVERWORLD, lodestone)), true));
        return stack;
    }

    private static String blockOf(Optional<GlobalPos> target) {
        // Prints only the block position and drops the dimension; an empty target prints none.
        return target.map(pos -> pos.pos().toString()).orElse("none");
    }
}
