// Stand-in for Minecraft's CompoundTag: named int, string and compound values.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;

public final class CompoundTag implements Tag {
    private final Map<String, Object> values = new HashMap<>();

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void put(String key, Tag tag) {
        values.put(key, tag);
    }

    public void remove(String key) {
        values.remove(key);
    }

    public String getString(String key) {
        return values.get(key) instanceof String value ? value : "";
    }

    public int getInt(String key) {
        return values.get(key) instanceof Integer value ? value : 0;
    }

    public CompoundTag getCompound(String key) {
        return values.get(key) instanceof CompoundTag value ? value : new CompoundTag();
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    /**
     * Recognizes only int, string and compound values; Minecraft also lets type 99 match any
     * numeric tag, but here 99 always gives false.
     */
    public boolean contains(String key, int type) {
        Object value = values.get(key);
        int actual = value instanceof Integer ? TAG_INT : value instanceof String ? TAG_STRING : value instanceof CompoundTag ? TAG_COMPOUND : -1;
        return actual == type;
    }

    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        values.forEach((key, value) -> copy.values.put(key, value instanceof CompoundTag tag ? tag.copy() : value));
        return copy;
    }
}
