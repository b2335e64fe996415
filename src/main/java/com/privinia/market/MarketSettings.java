/*
 * Reads the plugin config once into an immutable record of market, trading, dividend, leaderboard
 * and display settings, clamping each number into a usable range. The market manager holds one
 * snapshot and replaces it on reload. The two derived methods turn the interval into server ticks
 * and the history length into a time span.
 */
package com.privinia.market;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Immutable, pre-parsed snapshot of the config values the market uses.
 * Reads the nested keys (market.update-interval) and falls back to the flat
 * keys (market-update-interval) where both forms are supported.
 */
public record MarketSettings(
        int updateIntervalSeconds,
        double eventChance,
        double meanReversion,
        double maxTickChange,
        int historySize,
        boolean announceUpdates,
        double minPrice,
        double maxPrice,
        double transactionFee,
        int maxSharesPerStock,
        double priceImpact,
        int transactionHistorySize,
        boolean dividendsEnabled,
        int dividendIntervalTicks,
        boolean dividendAnnounce,
        int dividendInactiveDays,
        int leaderboardSize,
        boolean sounds,
        boolean useVaultFormat) {

    /** Parse a fresh snapshot from the plugin config. */
    public static MarketSettings load(FileConfiguration c) {
        // Only these four values accept a flat key: the nested key wins, then the flat key, then
        // the built-in default.
        int updateInterval = c.getInt("market.update-interval", c.getInt("market-update-interval", 300));
        double eventChance = c.getDouble("market.event-chance", c.getDouble("market-event-chance", 0.05));
        double fee = c.getDouble("trading.transaction-fee", c.getDouble("transaction-fee", 0.02));
        int maxShares = c.getInt("trading.max-shares-per-stock", c.getInt("max-shares-per-stock", 1000));

        // The clamps set these limits: the interval is at least 5 seconds, the event chance lies
        // between 0 and 1, and history keeps at least 2 points. Min price is at least 0.01, while
        // max price is taken as configured. The dividend interval is at least 1 because the market
        // manager uses it as a modulo divisor. The leaderboard shows at least 3 entries.
        return new MarketSettings(
                Math.max(5, updateInterval),
                clamp01(eventChance),
                Math.max(0, c.getDouble("market.mean-reversion", 0.02)),
                Math.max(0, c.getDouble("market.max-tick-change", 0.25)),
                Math.max(2, c.getInt("market.history-size", 96)),
                c.getBoolean("market.announce-updates", false),
                Math.max(0.01, c.getDouble("market.min-price", 0.01)),
                c.getDouble("market.max-price", 1_000_000.0),
                Math.max(0, fee),
                Math.max(1, maxShares),
                Math.max(0, c.getDouble("trading.price-impact", 0.0)),
                Math.max(5, c.getInt("trading.history-size", 30)),
                c.getBoolean("dividends.enabled", true),
                Math.max(1, c.getInt("dividends.interval-ticks", 12)),
                c.getBoolean("dividends.announce", true),
                Math.max(0, c.getInt("dividends.inactive-days", 30)),
                Math.max(3, c.getInt("leaderboard.size", 10)),
                c.getBoolean("sounds", true),
                c.getBoolean("use-vault-format", false)
        );
    }

    private static double clamp01(double value) {
        // Out-of-range values snap to the nearest bound, so 1.5 becomes 1 and -0.2 becomes 0.
        return Math.max(0, Math.min(1, value));
    }

    /** Server ticks (20/sec) between market ticks. */
    public long updateIntervalTicks() {
        // At 20 server ticks per second, 300 seconds is 6000 ticks.
        return updateIntervalSeconds * 20L;
    }

    /** Seconds of market time covered by the price history. */
    public long historyWindowSeconds() {
        // Casting before multiplying keeps the product in long arithmetic; 96 points at 300
        // seconds cover 28800 seconds, which is eight hours.
        return historySize * (long) updateIntervalSeconds;
    }
}
