// Stand-in for Minecraft's NBT Tag: the type ids of the tags that the mod checks.
package net.minecraft.nbt;

public interface Tag {
    int TAG_INT = 3;
    int TAG_STRING = 8;
    int TAG_COMPOUND = 10;
}
