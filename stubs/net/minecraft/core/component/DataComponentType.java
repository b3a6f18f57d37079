// Stand-in for Minecraft's DataComponentType: the key of a component that an ItemStack holds.
package net.minecraft.core.component;

public final class DataComponentType<T> {
}
