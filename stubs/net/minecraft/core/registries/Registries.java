// Stand-in for Minecraft's Registries: the key of the dimension registry.
package net.minecraft.core.registries;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Registries {
    public static final ResourceKey<?> DIMENSION = ResourceKey.createRegistryKey(ResourceLocation.tryParse("dimension"));

    private Registries() {
    }
}
