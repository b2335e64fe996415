/*
 * Base for the plugin tests: each test gets a temporary data folder and a Host that runs the
 * plugin there, with every line the host emits collected in out. start and restart build a fresh
 * Host on the same folder, so whatever one host saved is loaded by the next. run feeds command
 * lines, and the other helpers read players, balances, stocks and portfolio files.
 */
package com.privinia;

import com.privinia.market.Stock;
import com.privinia.player.PlayerPortfolio;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Starts InvestPlugin on the stand-in host, as the console does, in a temporary data folder. */
abstract class PluginTest {

    @TempDir
    Path folder;
    /**
     * A synchronized list, and said locks it while streaming, since iterating a synchronized list
     * needs its lock.
     */
    final List<String> out = Collections.synchronizedList(new ArrayList<>());
    Host host;

    /** Starts with the bundled config.yml, changed by the key/value pairs given. */
    InvestPlugin start(Object... settings) throws Exception {
        if (settings.length > 0) {
            File file = file("config.yml");
            try (InputStream bundled = getClass().getClassLoader().getResourceAsStream("config.yml")) {
                Files.createDirectories(folder);
                // Files.copy refuses an existing target, so settings can be passed only while the
                // folder has no config.yml yet, as on a test's first start.
                Files.copy(bundled, file.toPath());
            }
            setConfig(settings);
        }
        return restart(true);
    }

    InvestPlugin restart(boolean economy) throws Exception {
        // The old host stops before the new one starts on the same folder.
        if (host != null) host.stop();
        host = new Host(folder.toFile(), economy, out::add);
        host.start();
        return plugin();
    }

    void setConfig(Object... settings) throws IOException {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file("config.yml"));
        for (int i = 0; i < settings.length; i += 2) config.set((String) settings[i], settings[i + 1]);
        config.save(file("config.yml"));
    }

    @AfterEach
    void stop() {
        if (host != null) host.stop();
    }

    InvestPlugin plugin() {
        return (InvestPlugin) host.plugin();
    }

    void run(String... lines) {
        for (String line : lines) host.handle(line);
    }

    /** Everything the player (or "Console") was sent, and its inventories, since the last clear. */
    String said(String who) {
        synchronized (out) {
            // Lines read as "[who] text"; cutting who.length() + 3 characters drops the brackets
            // and the space, so "[Steve] hi" gives "hi".
            return out.stream().filter(line -> line.startsWith("[" + who + "] "))
                    .map(line -> line.substring(who.length() + 3)).collect(Collectors.joining("\n"));
        }
    }

    void clear() {
        out.clear();
    }

    File file(String path) {
        return folder.resolve(path).toFile();
    }

    Player player(String name) {
        return host.server().player(name);
    }

    double balance(String name) {
        return host.economy().getBalance(player(name));
    }

    Stock stock(String name) {
        return plugin().getMarketManager().getStock(name);
    }

    PlayerPortfolio portfolio(String name) {
        return plugin().getPortfolioManager().peek(player(name).getUniqueId());
    }

    YamlConfiguration portfolioFile(String name) {
        // Reads the saved file from disk rather than the cached portfolio.
        return YamlConfiguration.loadConfiguration(file("portfolios/" + player(name).getUniqueId() + ".yml"));
    }
}
