// Stand-in for Minecraft's CompassItem, the target of CompassItemMixin. Its vanilla body is not rebuilt.
package net.minecraft.world.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class CompassItem {
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int itemSlot, boolean isSelected) {
    }
}
