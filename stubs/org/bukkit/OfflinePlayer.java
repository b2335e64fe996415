/*
 * Stand-in for Paper's OfflinePlayer: not the real API. A player known by UUID, online or not.
 */
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

    UUID getUniqueId();

    /** The player's name, or null when the server has never seen them. */
    String getName();
}
