/*
 * Stand-in for the Paper server's part in running InvestPlugin: loads the plugin from plugin.yml,
 * registers the Vault (with the stand-in economy) and PlaceholderAPI stand-ins, and runs the lines
 * a person types as the console or as players. Used by Console and by the tests.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.Consumer;

import me.clip.placeholderapi.PlaceholderAPI;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class Host {

    public static final String LINES = """
            Lines: /<command> [args]               as the console
                   <player> /<command> [args]      as that player (who joins first)
                   join <player> | quit <player> | op <player> | eco <player> [amount]
                   <player> click <slot> [right] [shift] | <player> drag
                   <player> tab /<command> [args]  | papi <player> <text>
                   wait <seconds> | stop""";

    private final Server server;
    private final StandInEconomy economy = new StandInEconomy();
    private final JavaPlugin plugin;
    private boolean realTime;

    /** A server with the plugin loaded (not enabled) and a data folder for it. */
    public Host(File dataFolder, boolean withEconomy, Consumer<String> out) throws IOException, ReflectiveOperationException {
        server = new Server(out);
        Bukkit.setServer(server);
        PluginDescriptionFile description;
        try (InputStream in = Host.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("plugin.yml is not on the classpath");
            description = new PluginDescriptionFile(in);
        }
        description.getPermissionDefaults().forEach(server::setPermissionDefault);

        Plugin vault = () -> "Vault";
        server.getPluginManager().addPlugin(vault);
        if (withEconomy) server.getServicesManager().register(Economy.class, economy);
        server.getPluginManager().addPlugin(() -> "PlaceholderAPI");

        // The plugin's main class is built on the host's own class loader, not on a separate
        // plugin class loader as on a real server.
        plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(server, description, dataFolder);
        server.getPluginManager().addPlugin(plugin);
    }

    public Server server() {
        return server;
    }

    public StandInEconomy economy() {
        return economy;
    }

    public JavaPlugin plugin() {
        return plugin;
    }

    /** Sleep a twentieth of a second for each tick, as a real server does. */
    public void setRealTime(boolean realTime) {
        this.realTime = realTime;
    }

    public void start() {
        server.print("[INFO] Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            plugin.setEnabled(true);
        } catch (RuntimeException e) {
            server.print("[SEVERE] Error enabling " + plugin.getName() + ": " + e);
            e.printStackTrace();
            server.getPluginManager().disablePlugin(plugin);
        }
    }

    public void stop() {
        server.getPluginManager().disablePlugin(plugin);
    }

    public void tick() {
        server.getScheduler().tick();
        for (Player player : server.getOnlinePlayers()) player.showInventoryChanges();
    }

    public void advance(long ticks) {
        for (long i = 0; i < ticks; i++) {
            if (realTime) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            tick();
        }
    }

    /** Runs one line; false when it is stop. */
    public boolean handle(String line) {
        String[] words = line.strip().split("\\s+");
        try {
            if (line.isBlank() || words[0].startsWith("#")) return true;
            if (words[0].startsWith("/")) {
                // Unlike the Paper console, which also takes a command typed without the slash, a
                // line here reaches a command only when it starts with /, and any other first word
                // is read as a host word or a player name.
                server.dispatchCommand(server.getConsoleSender(), line.strip().substring(1));
            } else {
                switch (words[0].toLowerCase()) {
                    case "stop" -> {
                        return false;
                    }
                    case "wait" -> advance(Math.round(Double.parseDouble(words[1]) * 20));
                    case "join" -> join(words[1]);
                    case "quit" -> quit(words[1]);
                    case "op" -> {
                        server.player(words[1]).setOp(true);
                        server.print("Made " + words[1] + " a server operator");
                    }
                    case "eco" -> {
                        Player player = server.player(words[1]);
                        if (words.length > 2) economy.setBalance(player.getUniqueId(), Double.parseDouble(words[2]));
                        server.print("[Economy] " + player.getName() + ": " + economy.format(economy.getBalance(player)));
                    }
                    case "papi" -> server.print("[PlaceholderAPI] " + PlaceholderAPI.setPlaceholders(
                            server.player(words[1]), rest(rest(line))));
                    default -> asPlayer(words, rest(line));
                }
            }
        } catch (RuntimeException e) {
            server.print("Could not run '" + line + "' (" + e + ")\n" + LINES);
        }
        for (Player player : server.getOnlinePlayers()) player.showInventoryChanges();
        return true;
    }

    /** The line after its first word, trailing spaces kept. */
    private static String rest(String line) {
        String text = line.stripLeading();
        int space = text.indexOf(' ');
        if (space < 0) throw new IllegalArgumentException("missing argument");
        return text.substring(space).stripLeading();
    }

    private void asPlayer(String[] words, String rest) {
        Player player = server.player(words[0]);
        if (rest.startsWith("/")) {
            // A real server runs a player's command only while that player is online; here the
            // command first joins the player, firing PlayerJoinEvent if they were offline.
            join(player.getName());
            player.performCommand(rest.substring(1).strip());
        } else if (words[1].equals("tab")) {
            String command = rest.substring(rest.indexOf('/') + 1);
            server.print("[" + player.getName() + "] (tab) " + server.tabComplete(player, command));
        } else if (words[1].equals("click") || words[1].equals("drag")) {
            if (player.getOpenInventory() == null) {
                server.print("[" + player.getName() + "] (no inventory open)");
            } else if (words[1].equals("drag")) {
                InventoryDragEvent event = new InventoryDragEvent(player.getOpenInventory());
                server.getPluginManager().callEvent(event);
                server.print("[" + player.getName() + "] (drag" + (event.isCancelled() ? " cancelled)" : ")"));
            } else {
                int slot = Integer.parseInt(words[2]);
                boolean right = rest.contains(" right");
                boolean shift = rest.contains(" shift");
                InventoryClickEvent event = new InventoryClickEvent(player.getOpenInventory(), player, slot, right, shift);
                server.getPluginManager().callEvent(event);
                server.print("[" + player.getName() + "] (click " + slot + (event.isCancelled() ? " cancelled)" : ")"));
            }
        } else {
            throw new IllegalArgumentException("unknown line");
        }
    }

    public void join(String name) {
        Player player = server.player(name);
        if (player.isOnline()) return;
        player.setOnline(true);
        server.print(player.getName() + " joined the game");
        server.getPluginManager().callEvent(new PlayerJoinEvent(player));
    }

    public void quit(String name) {
        Player player = server.player(name);
        if (!player.isOnline()) return;
        server.getPluginManager().callEvent(new PlayerQuitEvent(player));
        player.setOnline(false);
        server.print(player.getName() + " left the game");
    }
}
