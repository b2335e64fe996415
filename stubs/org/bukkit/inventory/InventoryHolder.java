/*
 * Stand-in for Paper's InventoryHolder: not the real API. What owns a custom inventory.
 */
package org.bukkit.inventory;

public interface InventoryHolder {

    Inventory getInventory();
}
