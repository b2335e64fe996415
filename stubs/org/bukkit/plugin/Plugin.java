/*
 * Stand-in for Paper's Plugin: not the real API. A plugin known to the server by name.
 */
package org.bukkit.plugin;

public interface Plugin {

    String getName();

    default boolean isEnabled() {
        return true;
    }

    /** Turns the plugin on or off, running onEnable or onDisable. */
    default void setEnabled(boolean enabled) {
    }
}
