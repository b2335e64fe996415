/*
 * Stand-in for Paper's Inventory: not the real API. Slots of items with a title and a holder;
 * its version counts the changes so the host can show what changed.
 */
package org.bukkit.inventory;

import java.util.Arrays;

import net.kyori.adventure.text.Component;

import org.bukkit.Server;

public class Inventory {

    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final Component title;
    private int version;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public int getSize() {
        return items.length;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item;
        version++;
    }

    public void clear() {
        Arrays.fill(items, null);
        version++;
    }

    public int getVersion() {
        return version;
    }

    /** The title, then one line per filled slot: number, material, amount, name and lore. */
    public String describe() {
        StringBuilder text = new StringBuilder(Server.plain(title));
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot] != null) text.append("\n  ").append(slot).append(": ").append(items[slot].describe());
        }
        return text.toString();
    }
}
