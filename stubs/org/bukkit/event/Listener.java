/*
 * Stand-in for Paper's Listener: not the real API.
 */
package org.bukkit.event;

public interface Listener {
}
