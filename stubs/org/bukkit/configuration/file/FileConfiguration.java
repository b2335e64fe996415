/*
 * Stand-in for Paper's FileConfiguration: not the real API. A configuration root kept in a file.
 */
package org.bukkit.configuration.file;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {
}
