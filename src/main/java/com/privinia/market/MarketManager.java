/*
 * Keeps the in-memory market of stocks and drives it over time. Stocks load from market.yml or
 * from the config's default stocks, a repeating scheduler task moves every price, and the whole
 * market is saved back to disk. Each tick may also fire a random market event, saves dirty
 * portfolios, pays dividends on a fixed tick cadence, refreshes the leaderboard and can broadcast
 * the biggest movers. Settings are a replaceable snapshot, so reloadSettings swaps it and restarts
 * the ticker. Delisting removes a stock and refunds its holders through the economy hook, keeping
 * any holding whose refund fails.
 */
package com.privinia.market;

import com.privinia.InvestPlugin;
import com.privinia.util.MessageUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Manages all stocks, the market ticker and persistence.
 */
public class MarketManager {

    private final InvestPlugin plugin;
    /**
     * Loading lower-cases the keys and getStock lower-cases its argument, so lookups ignore case.
     * The stock itself keeps its display-case name, which is what saveStocks writes.
     */
    private final Map<String, Stock> stocks = new ConcurrentHashMap<>();
    private final File marketFile;

    /**
     * Replaced whole by reloadSettings; volatile, so other threads see the new snapshot.
     */
    private volatile MarketSettings settings;
    private BukkitTask tickerTask;
    private int tickCount;
    /**
     * Remaining ticks during which price moves are doubled. Events with volatility ticks set it,
     * and tickMarket counts it down.
     */
    private int volatilityBoostTicks;
    /**
     * Wall-clock millis of the last tick or ticker start; zero until the ticker has started.
     */
    private long lastTick;
    /**
     * Set by markDirty and cleared only after a successful save, so a failed write leaves it set.
     */
    private volatile boolean dirty;

    public MarketManager(InvestPlugin plugin) {
        this.plugin = plugin;
        this.marketFile = new File(plugin.getDataFolder(), "market.yml");
        this.settings = MarketSettings.load(plugin.getConfig());
    }

    public MarketSettings getSettings() {
        return settings;
    }

    public void reloadSettings() {
        settings = MarketSettings.load(plugin.getConfig());
        for (Stock stock : stocks.values()) {
            // Re-applies each stock's own history using the new history size.
            stock.setPriceHistory(stock.getPriceHistory(), settings.historySize());
        }
        // Restarting also resets the countdown, because starting the ticker records the current
        // time as lastTick.
        startMarketTicker(); // interval may have changed
    }

    public void markDirty() {
        dirty = true;
    }

    public long getLastTick() {
        return lastTick;
    }

    public int getTickCount() {
        return tickCount;
    }

    public int getVolatilityBoostTicks() {
        return volatilityBoostTicks;
    }

    public long secondsUntilNextTick() {
        // Before the ticker has ever started there is no reference time, so the full interval is
        // reported.
        if (lastTick == 0) {
            return settings.updateIntervalSeconds();
        }
        long elapsed = (System.currentTimeMillis() - lastTick) / 1000L;
        // With a 300-second interval and 120 seconds elapsed this gives 180. An overdue tick
        // reports 0, never a negative.
        return Math.max(0, settings.updateIntervalSeconds() - elapsed);
    }

    // ---------------------------------------------------------------- loading

    public void loadStocks() {
        // Starts from an empty map, so a reload never keeps stocks that are no longer in the file.
        stocks.clear();

        if (marketFile.exists()) {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(marketFile);
            ConfigurationSection section = config.getConfigurationSection("stocks");
            if (section != null) {
                for (String key : section.getKeys(false)) {
                    ConfigurationSection stockSection = section.getConfigurationSection(key);
                    if (stockSection != null) {
                        // Section keys are lower-cased for the map, while the original spelling is
                        // passed on as the stock's name.
                        stocks.put(key.toLowerCase(), readStock(key, stockSection, true));
                    }
                }
            }
        }

        // A missing file, a missing stocks section, or one with no valid entries all fall back to
        // the config defaults. The result is written at once, so later starts read market.yml
        // instead. If the config has no defaults either, the market stays empty.
        if (stocks.isEmpty()) {
            loadDefaultStocks();
            saveStocks();
        }

        plugin.getLogger().info("Loaded " + stocks.size() + " stocks.");
    }

    private void loadDefaultStocks() {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("default-stocks");
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            ConfigurationSection stockSection = section.getConfigurationSection(key);
            if (stockSection != null) {
                stocks.put(key.toLowerCase(), readStock(key, stockSection, false));
            }
        }
    }

    private Stock readStock(String name, ConfigurationSection section, boolean fromMarketFile) {
        Stock stock = new Stock(
                name,
                section.getDouble("price"),
                section.getDouble("volatility"),
                section.getDouble("trend"),
                section.getString("description", "No description.")
        );
        // Base price falls back to the stored price, so a stock defined without one starts
        // anchored at its current price.
        stock.setBasePrice(section.getDouble("base-price", section.getDouble("price")));
        stock.setDividendYield(section.getDouble("dividend-yield", 0));
        stock.setIcon(section.getString("icon", "PAPER"));
        // Price history is read only from market.yml; config defaults start with none.
        if (fromMarketFile && section.contains("history")) {
            stock.setPriceHistory(section.getDoubleList("history"), settings.historySize());
        }
        // Config default stocks with no icon get one guessed from their name, while market.yml
        // entries keep the PAPER fallback.
        if (!fromMarketFile && !section.contains("icon")) {
            stock.setIcon(defaultIcon(name));
        }
        return stock;
    }

    /** Reasonable default items for the bundled stocks. */
    private static String defaultIcon(String name) {
        // The first match wins, so order matters: "goldbank" hits "bank" before "gold" and gets
        // OBSIDIAN.
        String n = name.toLowerCase();
        if (n.contains("diamond")) return "DIAMOND";
        if (n.contains("redstone")) return "REDSTONE";
        if (n.contains("nether")) return "BLAZE_ROD";
        if (n.contains("ender")) return "ENDER_PEARL";
        if (n.contains("iron")) return "IRON_INGOT";
        if (n.contains("glow")) return "GLOW_BERRIES";
        if (n.contains("obsidian") || n.contains("bank")) return "OBSIDIAN";
        if (n.contains("index") || n.contains("overworld")) return "GRASS_BLOCK";
        if (n.contains("gold")) return "GOLD_INGOT";
        if (n.contains("emerald")) return "EMERALD";
        return "PAPER";
    }

    public void saveStocks() {
        // Builds a fresh document from memory each time, so stocks no longer in the map drop out
        // of the file.
        YamlConfiguration config = new YamlConfiguration();
        for (Stock stock : stocks.values()) {
            String path = "stocks." + stock.getName();
            // Prices and history are rounded to two decimals on disk; volatility, trend and yield
            // are written as they are.
            config.set(path + ".price", round(stock.getPrice()));
            config.set(path + ".base-price", round(stock.getBasePrice()));
            config.set(path + ".volatility", stock.getVolatility());
            config.set(path + ".trend", stock.getTrend());
            config.set(path + ".dividend-yield", stock.getDividendYield());
            config.set(path + ".icon", stock.getIcon());
            config.set(path + ".description", stock.getDescription());
            List<Double> hist = new ArrayList<>();
            for (double v : stock.getPriceHistory()) {
                hist.add(round(v));
            }
            config.set(path + ".history", hist);
        }
        try {
            config.save(marketFile);
            dirty = false;
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save market data: " + e.getMessage());
        }
    }

    // ----------------------------------------------------------------- ticker

    public void startMarketTicker() {
        // Cancelling first keeps at most one timer running, even when reloadSettings calls this
        // again.
        stopMarketTicker();
        long ticks = settings.updateIntervalTicks();
        // Delay and period are both the interval, so the first tick comes one full interval after
        // start. runTaskTimer runs the task on the server's main thread.
        tickerTask = new BukkitRunnable() {
            @Override
            public void run() {
                tickMarket();
            }
        }.runTaskTimer(plugin, ticks, ticks);
        // Sets the start as the reference point for secondsUntilNextTick.
        lastTick = System.currentTimeMillis();
    }

    public void stopMarketTicker() {
        if (tickerTask != null) {
            try {
                // Any failure while cancelling is ignored, and the reference is dropped anyway, so
                // a new timer can still start.
                tickerTask.cancel();
            } catch (Throwable ignored) {
            }
            tickerTask = null;
        }
    }

    public void tickMarket() {
        tickCount++;
        lastTick = System.currentTimeMillis();

        // The factor is read before the countdown, so a boost of 6 set by an event doubles the six
        // ticks that follow it.
        double volatilityFactor = volatilityBoostTicks > 0 ? 2.0 : 1.0;
        if (volatilityBoostTicks > 0) {
            volatilityBoostTicks--;
        }

        for (Stock stock : stocks.values()) {
            stock.tick(settings, volatilityFactor);
        }

        // Events fire after the regular moves, so they stack on this tick's change. With an event
        // chance of 0.05, about one tick in twenty has one. A volatility boost set here takes
        // effect from the next tick.
        if (ThreadLocalRandom.current().nextDouble() < settings.eventChance()) {
            triggerEvent(MarketEvent.getRandomEvent(), null);
        }

        // The market and dirty portfolios are written every tick. A tick with an event saves the
        // market twice, because triggerEvent saves too.
        saveStocks();
        plugin.getPortfolioManager().saveDirty();

        // Dividends come every N-th tick counted since start: with 12 ticks of 300 seconds each,
        // that is once an hour. The settings keep N at 1 or more, so the modulo never divides by
        // zero.
        if (settings.dividendsEnabled() && tickCount % settings.dividendIntervalTicks() == 0) {
            plugin.getDividendService().payDividends();
        }

        plugin.getLeaderboard().refreshAsync();

        if (settings.announceUpdates() && !stocks.isEmpty()) {
            announceMovers();
        }

        plugin.getLogger().info("Market updated. " + stocks.size() + " stocks ticked.");
    }

    private void announceMovers() {
        Stock topGainer = null;
        Stock topLoser = null;
        for (Stock stock : stocks.values()) {
            // One pass finds both extremes. On a tie the first stock met wins, and with a single
            // stock it is both gainer and loser.
            if (topGainer == null || stock.getPriceChangePercent() > topGainer.getPriceChangePercent()) {
                topGainer = stock;
            }
            if (topLoser == null || stock.getPriceChangePercent() < topLoser.getPriceChangePercent()) {
                topLoser = stock;
            }
        }
        if (topGainer == null) {
            return;
        }
        Bukkit.broadcast(MessageUtil.c("§6§l[Invest] §7Market update §8| §a▲ " + topGainer.getName()
                + " " + MessageUtil.formatPercent(topGainer.getPriceChangePercent())
                + " §8| §c▼ " + topLoser.getName() + " "
                + MessageUtil.formatPercent(topLoser.getPriceChangePercent())
                + " §8| §7/invest market"));
    }

    // ----------------------------------------------------------------- events

    public void triggerEvent(MarketEvent event, Stock target) {
        // With no stocks, nothing is applied and no news is broadcast.
        if (stocks.isEmpty()) {
            return;
        }

        Stock affected = null;
        if (event.isSingleStock()) {
            // An explicit target is used only for single-stock events; global events ignore it.
            affected = target != null ? target : randomStock();
            affected.applyEvent(event.getRandomMultiplier(), settings);
        } else {
            for (Stock stock : stocks.values()) {
                // Each stock draws its own multiplier, so a BOOM lifts stocks by different amounts
                // within the event's range.
                stock.applyEvent(event.getRandomMultiplier(), settings);
            }
        }

        if (event.getVolatilityTicks() > 0) {
            // Keeps the longer boost: with 8 ticks left, a 6-tick spike leaves 8; with 4 left, it
            // becomes 6.
            volatilityBoostTicks = Math.max(volatilityBoostTicks, event.getVolatilityTicks());
        }

        String affectedName = affected == null ? null : affected.getName();
        Bukkit.broadcast(MessageUtil.c(
                "§8§m              §r §6§l✦ MARKET NEWS ✦ §8§m              §r\n"
                + "§r " + event.getTitle() + "\n"
                + "§7 " + event.getDescription(affectedName) + "\n"
                + (affected != null
                ? "§7 " + affected.getName() + " is now " + MessageUtil.formatMoney(affected.getPrice())
                        + " (" + MessageUtil.formatPercent(affected.getPriceChangePercent()) + "§7)"
                : "§7 All stocks affected. Check §e/invest market")
                + "\n§8§m                                              §r"));

        saveStocks();
    }

    private Stock randomStock() {
        List<Stock> list = new ArrayList<>(stocks.values());
        // Callers must ensure the map is not empty, because nextInt(0) throws.
        return list.get(ThreadLocalRandom.current().nextInt(list.size()));
    }

    // ------------------------------------------------------------------ stocks

    public void addStock(Stock stock) {
        // A stock with an existing key replaces the old one, and the whole market is saved at
        // once.
        stocks.put(stock.getKey(), stock);
        saveStocks();
    }

    /** Result of a delist: holder count, refunded shares and refunded money. */
    public record DelistResult(int holders, int shares, double refunded) {}

    /**
     * Delist a stock: remove it from the market, then liquidate every holding
     * at its last price and refund the owners. A holding whose refund the economy
     * rejects is kept. Returns the refund summary.
     */
    public DelistResult removeStock(String name) {
        // The stock leaves the market before any refund and stays removed even if every refund
        // fails.
        Stock stock = stocks.remove(name.toLowerCase());
        if (stock == null) {
            return new DelistResult(0, 0, 0);
        }
        double price = stock.getPrice();
        String canonical = stock.getName();

        // Holders are collected in one pass first, and then each portfolio is changed separately
        // through modifyAndSave.
        List<UUID> holders = new ArrayList<>();
        plugin.getPortfolioManager().forEachPortfolio(portfolio -> {
            if (portfolio.hasShares(canonical)) {
                holders.add(portfolio.getPlayerUUID());
            }
        });

        int shares = 0;
        double refunded = 0;
        for (UUID uuid : holders) {
            // Single-element arrays let the lambda pass its results back, since a lambda cannot
            // assign local variables.
            int[] sold = new int[1];
            boolean[] paid = new boolean[1];
            OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
            plugin.getPortfolioManager().modifyAndSave(uuid, p -> {
                sold[0] = p.getShares(canonical);
                // The deposit runs before liquidation, and liquidation happens only if the deposit
                // succeeded, so a rejected refund leaves the shares in place. For example, 15
                // shares at 12.50 pay out 187.50.
                paid[0] = sold[0] > 0 && plugin.getVaultHook().deposit(offline, round(sold[0] * price));
                if (paid[0]) p.liquidate(canonical, price);
            });
            // A holder with no shares left by the time the portfolio is modified is skipped, with
            // no payment and no message.
            if (sold[0] <= 0) {
                continue;
            }
            double gross = round(sold[0] * price);
            if (paid[0]) {
                shares += sold[0];
                refunded += gross;
                Player online = Bukkit.getPlayer(uuid);
                if (online != null) {
                    MessageUtil.sendInfo(online, "§e" + canonical + " §7was delisted. Your §f" + sold[0]
                            + " §7shares were refunded for §f" + MessageUtil.formatMoney(gross) + "§7.");
                }
            } else {
                plugin.getLogger().warning("Delist refund failed for " + uuid + ": "
                        + plugin.getVaultHook().getLastError());
            }
        }
        saveStocks();
        // The holder count includes holders whose refund failed or who had no shares left, while
        // shares and refunded count only successful payouts.
        return new DelistResult(holders.size(), shares, refunded);
    }

    public Stock getStock(String name) {
        // Null-safe and case-insensitive; returns null for an unknown name.
        return name == null ? null : stocks.get(name.toLowerCase());
    }

    public Collection<Stock> getAllStocks() {
        // Returns the live map view, not a copy, so it reflects later additions and removals.
        return stocks.values();
    }

    public List<Stock> getStocksSorted() {
        List<Stock> list = new ArrayList<>(stocks.values());
        // Sorts a copy, leaving the map untouched, by name ignoring case.
        list.sort(Comparator.comparing(Stock::getName, String.CASE_INSENSITIVE_ORDER));
        return list;
    }

    public List<Stock> getStocksByChange() {
        List<Stock> list = new ArrayList<>(stocks.values());
        // Orders by percentage change, highest first.
        list.sort((a, b) -> Double.compare(b.getPriceChangePercent(), a.getPriceChangePercent()));
        return list;
    }

    public boolean isDirty() {
        return dirty;
    }

    private static double round(double value) {
        // Rounds half up to two decimals: 12.3456 becomes 1234.56, then 1235, then 12.35.
        return Math.round(value * 100.0) / 100.0;
    }
}
