package com.privinia.player;

import com.privinia.InvestPlugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

// Owns the player-portfolio cache and persistence. Portfolios live in a thread-safe cache and are loaded from disk
// on first access. File reads and writes happen under a single file lock so concurrent saves can never interleave
// the YAML output. The leaderboard walks every portfolio (loaded AND unloaded) via forEachPortfolio.
public class PortfolioManager {

    private final InvestPlugin plugin;
    private final File portfolioDir;
    private final Map<UUID, PlayerPortfolio> cache = new ConcurrentHashMap<>();
    // Serialises reads and writes of portfolio files.
    private final Object fileLock = new Object();

    public PortfolioManager(InvestPlugin plugin) {
        this.plugin = plugin;
        this.portfolioDir = new File(plugin.getDataFolder(), "portfolios");
        if (!portfolioDir.exists() && !portfolioDir.mkdirs()) {
            plugin.getLogger().warning("Could not create portfolios directory.");
        }
    }

    // ---- cache access ----

    public PlayerPortfolio getPortfolio(UUID playerUUID) {
        // Loads from disk on first access and caches the result.
        return cache.computeIfAbsent(playerUUID, this::loadPortfolio);
    }

    /** In-memory-only check — never touches disk, so it is safe to call on the main thread. */
    public boolean isCached(UUID playerUUID) {
        return cache.containsKey(playerUUID);
    }

    /** Returns the cached portfolio, or loads one from disk without caching it. */
    public PlayerPortfolio peek(UUID playerUUID) {
        PlayerPortfolio portfolio = cache.get(playerUUID);
        return portfolio != null ? portfolio : loadPortfolio(playerUUID);
    }

    /** Cheap read-only peek — never loads from disk. May be null. */
    public PlayerPortfolio getCached(UUID playerUUID) {
        return cache.get(playerUUID);
    }

    public List<PlayerPortfolio> getCachedPortfolios() {
        return new ArrayList<>(cache.values());
    }

    public void unloadPortfolio(UUID playerUUID) {
        PlayerPortfolio portfolio = cache.remove(playerUUID);
        if (portfolio != null) {
            save(portfolio);
        }
    }

    public void saveAll() {
        for (PlayerPortfolio portfolio : cache.values()) {
            save(portfolio);
        }
    }

    // Saves a single cached portfolio to disk (no-op if it isn't cached).
    public void savePortfolio(UUID playerUUID) {
        PlayerPortfolio portfolio = cache.get(playerUUID);
        if (portfolio != null) {
            save(portfolio);
        }
    }

    // Saves only portfolios changed since their last write; returns how many were written.
    public int saveDirty() {
        int saved = 0;
        for (PlayerPortfolio portfolio : cache.values()) {
            if (portfolio.isDirty()) {
                save(portfolio);
                saved++;
            }
        }
        return saved;
    }

    private File fileFor(UUID playerUUID) {
        return new File(portfolioDir, playerUUID + ".yml");
    }

    // Parses a portfolio from its YAML file (or returns blank if absent).
    private PlayerPortfolio loadPortfolio(UUID playerUUID) {
        PlayerPortfolio portfolio = new PlayerPortfolio(playerUUID);
        File file = fileFor(playerUUID);
        if (!file.exists()) return portfolio;

        YamlConfiguration data;
        synchronized (fileLock) {
            data = YamlConfiguration.loadConfiguration(file);
        }
        readInto(portfolio, data);
        return portfolio;
    }

    // Populates a portfolio from a loaded YAML document (shared by single load and leaderboard walk).
    private void readInto(PlayerPortfolio portfolio, FileConfiguration data) {
        portfolio.setLastKnownName(data.getString("name"));
        portfolio.setLastSeen(data.getLong("last-seen", 0));

        ConfigurationSection holdings = data.getConfigurationSection("holdings");
        if (holdings != null) {
            for (String key : holdings.getKeys(false)) {
                int shares = holdings.getInt(key + ".shares", 0);
                double avgBuyPrice = holdings.getDouble(key + ".avgBuyPrice", 0);
                if (shares > 0) portfolio.setHolding(key, shares, avgBuyPrice);
            }
        }

        portfolio.setRealizedProfit(data.getDouble("stats.realized-profit", 0));
        portfolio.setTotalDividends(data.getDouble("stats.total-dividends", 0));
        portfolio.setTotalFeesPaid(data.getDouble("stats.total-fees", 0));
        portfolio.setUnreadDividends(data.getDouble("stats.unread-dividends", 0));

        // Structured ledger (newest first), then migrate any old free-text entries.
        for (Map<?, ?> entry : data.getMapList("transactions")) {
            Transaction transaction = Transaction.fromMap(entry);
            if (transaction != null) portfolio.appendTransaction(transaction);
        }
        for (String legacy : data.getStringList("history")) {
            portfolio.appendTransaction(Transaction.legacy(legacy));
        }

        portfolio.markClean();
    }

    public void save(PlayerPortfolio portfolio) {
        YamlConfiguration data = new YamlConfiguration();
        data.set("name", portfolio.getLastKnownName());
        data.set("last-seen", portfolio.getLastSeen());

        for (Map.Entry<String, Integer> entry : portfolio.getHoldings().entrySet()) {
            data.set("holdings." + entry.getKey() + ".shares", entry.getValue());
            data.set("holdings." + entry.getKey() + ".avgBuyPrice", round(portfolio.getAvgBuyPrice(entry.getKey())));
        }

        data.set("stats.realized-profit", round(portfolio.getRealizedProfit()));
        data.set("stats.total-dividends", round(portfolio.getTotalDividends()));
        data.set("stats.total-fees", round(portfolio.getTotalFeesPaid()));
        data.set("stats.unread-dividends", round(portfolio.getUnreadDividends()));

        List<Map<String, Object>> transactions = new ArrayList<>();
        for (Transaction transaction : portfolio.getHistory()) {
            transactions.add(transaction.toMap());
        }
        data.set("transactions", transactions);

        File file = fileFor(portfolio.getPlayerUUID());
        try {
            synchronized (fileLock) {
                data.save(file);
            }
            portfolio.markClean();
        } catch (IOException exception) {
            plugin.getLogger().severe("Failed to save portfolio for " + portfolio.getPlayerUUID() + ": " + exception.getMessage());
        }
    }

    // Visits every portfolio — both cached ones and those on disk but not in the cache — so the leaderboard covers
    // the whole server. I/O-heavy: call off the main thread.
    public void forEachPortfolio(Consumer<PlayerPortfolio> consumer) {
        for (PlayerPortfolio portfolio : cache.values()) {
            consumer.accept(portfolio);
        }

        File[] files = portfolioDir.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files == null) return;
        for (File file : files) {
            String raw = file.getName().substring(0, file.getName().length() - 4);
            UUID uuid;
            try {
                uuid = UUID.fromString(raw);
            } catch (IllegalArgumentException ignored) {
                continue;
            }
            if (cache.containsKey(uuid)) continue; // already visited above

            PlayerPortfolio portfolio = new PlayerPortfolio(uuid);
            YamlConfiguration data;
            synchronized (fileLock) {
                data = YamlConfiguration.loadConfiguration(file);
            }
            readInto(portfolio, data);
            consumer.accept(portfolio);
        }
    }

    // Applies a modification to a portfolio (cached or not) and saves it to disk.
    public void modifyAndSave(UUID playerUUID, Consumer<PlayerPortfolio> modifier) {
        PlayerPortfolio portfolio = cache.get(playerUUID);
        if (portfolio != null) {
            modifier.accept(portfolio);
            save(portfolio);
            return;
        }
        // Not cached: read from disk, modify, then write without caching it. The player's cache entry
        // is held meanwhile, so a login waits and loads the saved file; one cached first is modified.
        cache.compute(playerUUID, (uuid, cached) -> {
            PlayerPortfolio fresh = cached != null ? cached : loadPortfolio(uuid);
            modifier.accept(fresh);
            save(fresh);
            return cached;
        });
    }

    private static double round(double value) {
        return Math.round(value * 100.0) / 100.0;
    }
}
