/*
 * Stand-in for Paper's Player: not the real API. A player of the stand-in server; what it is sent
 * and hears is printed with its name.
 */
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;

public class Player implements HumanEntity, OfflinePlayer, CommandSender {

    private final Server server;
    private final UUID uuid;
    private final String name;
    private boolean online;
    private boolean op;
    private Inventory openInventory;
    private int shownVersion = -1;

    public Player(Server server, UUID uuid, String name) {
        this.server = server;
        this.uuid = uuid;
        this.name = name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
        if (!online) openInventory = null;
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(this, permission);
    }

    @Override
    public void sendMessage(Component message) {
        server.print("[" + name + "] " + Server.plain(message));
    }

    public void playSound(Sound sound) {
        // Nothing is played: the sound's key is only printed with the player's name.
        server.print("[" + name + "] (sound " + sound.name().asString() + ")");
    }

    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    public void openInventory(Inventory inventory) {
        openInventory = inventory;
        shownVersion = -1;
    }

    public void closeInventory() {
        // No InventoryCloseEvent is fired, unlike Paper, so closing only prints a line when
        // something was open.
        if (openInventory != null) server.print("[" + name + "] (inventory closed)");
        openInventory = null;
    }

    public Inventory getOpenInventory() {
        return openInventory;
    }

    /** Prints the open inventory when it opened or changed since it was last printed. */
    public void showInventoryChanges() {
        if (openInventory == null || openInventory.getVersion() == shownVersion) return;
        shownVersion = openInventory.getVersion();
        server.print("[" + name + "] (inventory) " + openInventory.describe());
    }
}
