/*
 * Stand-in for Paper's CommandSender: not the real API. Whoever runs a command.
 */
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {

    void sendMessage(Component message);

    boolean hasPermission(String permission);

    String getName();
}
