// Stand-in for Minecraft's Entity: the holder of a ticking item.
package net.minecraft.world.entity;

public class Entity {
}
