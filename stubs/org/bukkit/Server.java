/*
 * Stand-in for Paper's Server: not the real API. The host's state: players, commands, plugins,
 * services and the scheduler; everything it shows goes to one output as plain text.
 */
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {

    private final Consumer<String> out;
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final PluginManager pluginManager = new PluginManager(this);
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler(this);
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(Component message) {
            print("[Console] " + plain(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    public Server(Consumer<String> out) {
        this.out = out;
    }

    public void print(String line) {
        synchronized (out) {
            out.accept(line);
        }
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    // ---- players ----

    /** The player with this name, known from now on (not joined). */
    public Player player(String name) {
        Player known = find(name);
        if (known != null) return known;
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Player player = new Player(this, uuid, name);
        players.put(uuid, player);
        return player;
    }

    private Player find(String name) {
        for (Player player : players.values()) {
            if (player.getName().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    public Collection<Player> getOnlinePlayers() {
        List<Player> online = new ArrayList<>();
        for (Player player : players.values()) {
            if (player.isOnline()) online.add(player);
        }
        return online;
    }

    public Player getPlayer(UUID uuid) {
        Player player = players.get(uuid);
        return player != null && player.isOnline() ? player : null;
    }

    public Player getPlayerExact(String name) {
        Player player = find(name);
        return player != null && player.isOnline() ? player : null;
    }

    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        Player known = players.get(uuid);
        if (known != null) return known;
        return new OfflinePlayer() {
            public UUID getUniqueId() { return uuid; }
            public String getName() { return null; }
        };
    }

    public int broadcast(Component message) {
        Collection<Player> online = getOnlinePlayers();
        for (Player player : online) player.sendMessage(message);
        console.sendMessage(message);
        return online.size();
    }

    // ---- permissions ----

    /** Sets a permission's default from plugin.yml: true, false, op or not op. */
    public void setPermissionDefault(String permission, String value) {
        permissionDefaults.put(permission, value.toLowerCase(Locale.ROOT));
    }

    public boolean hasPermission(Player player, String permission) {
        // An op here holds every permission, even one whose plugin.yml default is false or not op,
        // whereas Bukkit denies those defaults to an op who was not granted them in some other
        // way.
        if (player.isOp()) return true;
        String value = permissionDefaults.getOrDefault(permission, "op");
        return value.equals("true") || value.equals("not op");
    }

    // ---- commands ----

    public void registerCommand(String label, PluginCommand command) {
        commands.put(label.toLowerCase(Locale.ROOT), command);
    }

    public PluginCommand getCommand(String label) {
        return commands.get(label.toLowerCase(Locale.ROOT));
    }

    private PluginCommand command(String label) {
        PluginCommand command = commands.get(label.toLowerCase(Locale.ROOT));
        // A command whose plugin is disabled is reported as unknown here, whereas Bukkit's
        // PluginCommand refuses it with a CommandException that names the disabled plugin.
        return command != null && command.getPlugin().isEnabled() ? command : null;
    }

    /** Runs a command line (without its slash) as the sender, as if typed. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        PluginCommand command = command(words[0]);
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return false;
        }
        try {
            // A false result sends nothing more here, whereas Bukkit sends the command's usage
            // message from plugin.yml.
            return command.getExecutor().onCommand(sender, command, words[0],
                    Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) {
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"));
            print("[SEVERE] /" + line + ": " + e);
            e.printStackTrace();
            return false;
        }
    }

    /** The completions for a command line (without its slash); its last word may be empty. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = command(words[0]);
        // With no tab completer the result is empty here, whereas Bukkit tries the executor if it
        // is a TabCompleter and otherwise completes online player names.
        if (command == null || command.getTabCompleter() == null) return List.of();
        String[] args = words.length > 1 ? Arrays.copyOfRange(words, 1, words.length) : new String[] {""};
        List<String> result = command.getTabCompleter().onTabComplete(sender, command, words[0], args);
        return result == null ? List.of() : result;
    }

    // ---- text ----

    /** A component as plain text, each click action shown after the text it sits on. */
    public static String plain(Component component) {
        StringBuilder text = new StringBuilder();
        appendPlain(component, text);
        return text.toString();
    }

    private static void appendPlain(Component component, StringBuilder text) {
        if (component instanceof TextComponent t) text.append(t.content());
        for (Component child : component.children()) appendPlain(child, text);
        ClickEvent click = component.clickEvent();
        if (click != null && click.action() == ClickEvent.Action.RUN_COMMAND) {
            text.append(" <click: ").append(click.value()).append(">");
        }
    }
}
