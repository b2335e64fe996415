/*
 * Stand-in for Paper's ItemStack: not the real API. A material, an amount and a meta.
 */
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.inventory.meta.ItemMeta;

import net.kyori.adventure.text.Component;

public class ItemStack {

    private final Material type;
    private int amount = 1;
    private ItemMeta meta = new ItemMeta();

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public ItemMeta getItemMeta() {
        return meta.copy();
    }

    public void setItemMeta(ItemMeta meta) {
        // A null meta throws here, whereas Bukkit accepts null and clears the meta.
        this.meta = meta.copy();
    }

    String describe() {
        StringBuilder text = new StringBuilder(type + " x" + amount);
        if (meta.displayName() != null) text.append(" \"").append(Server.plain(meta.displayName())).append('"');
        for (Component line : meta.lore()) text.append(" | ").append(Server.plain(line));
        return text.toString();
    }
}
