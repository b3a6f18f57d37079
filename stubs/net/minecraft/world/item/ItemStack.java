// Stand-in for Minecraft's ItemStack: only its data components.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;

public final class ItemStack {
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    /**
     * Minecraft's set returns the previous value, while this one returns nothing; this stack also
     * has no item, so it holds no default components.
     */
    public <T> void set(DataComponentType<? super T> type, T value) {
        components.put(type, value);
    }
}
