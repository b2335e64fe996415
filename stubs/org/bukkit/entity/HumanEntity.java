/*
 * Stand-in for Paper's HumanEntity: not the real API. What clicks an inventory.
 */
package org.bukkit.entity;

public interface HumanEntity {
}
