/*
 * Builds display item stacks for the market screens: every item gets a formatted name and optional
 * lore through MessageUtil, and a stock's configured icon name resolves to a material, with paper
 * as the fallback.
 */
package com.privinia.gui;

import com.privinia.market.Stock;
import com.privinia.util.MessageUtil;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Factory helpers for GUI itemstacks. */
final class GuiItems {
    private GuiItems() {}

    static ItemStack item(Material material, String name, List<String> lore, int amount) {
        ItemStack it = new ItemStack(material);
        // Amounts of 1 or less keep the default single item; larger ones are capped at 64 so the
        // stack size stays displayable.
        if (amount > 1) it.setAmount(Math.min(64, amount));
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtil.item(name));
            if (lore != null && !lore.isEmpty()) meta.lore(MessageUtil.lore(lore));
            it.setItemMeta(meta);
        }
        return it;
    }

    static ItemStack item(Material material, String name, List<String> lore) {
        return item(material, name, lore, 1);
    }

    static ItemStack item(Material material, String name) {
        return item(material, name, null, 1);
    }

    static Material iconOf(Stock stock) {
        Material mat = null;
        // Any exception or an unmatched name leaves mat null, which yields PAPER below.
        try {
            mat = Material.matchMaterial(stock.getIcon());
        } catch (Throwable ignored) {
            mat = null;
        }
        return mat != null ? mat : Material.PAPER;
    }
}
