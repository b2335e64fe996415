/*
 * Stand-in for Paper's Material: not the real API. Only the items InvestPlugin names.
 */
package org.bukkit;

import java.util.Locale;

public enum Material {
    PAPER, ARROW, BARRIER, BOOK, CLOCK, NAME_TAG, EMERALD, GOLD_INGOT, GOLD_BLOCK,
    DIAMOND, REDSTONE, BLAZE_ROD, ENDER_PEARL, IRON_INGOT, GLOW_BERRIES, OBSIDIAN, GRASS_BLOCK,
    GRAY_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE, WHITE_STAINED_GLASS_PANE,
    LIME_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE;

    /** The material with this name, any case, with or without "minecraft:"; null when unknown. */
    public static Material matchMaterial(String name) {
        String key = name.toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_');
        for (Material material : values()) {
            if (material.name().equals(key)) return material;
        }
        return null;
    }
}
