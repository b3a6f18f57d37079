/*
 * Registers the mod entry class under the aerolodestonefix mod id.
 */
package com.calvevel.aerolodestonefix;

import net.neoforged.fml.common.Mod;

@Mod(AeroLodestoneFix.MOD_ID)
public final class AeroLodestoneFix {
    public static final String MOD_ID = "aerolodestonefix";
}
