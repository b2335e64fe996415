package com.privinia.player;

import com.privinia.InvestPlugin;
import com.privinia.market.Stock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;

// Server-wide ranking by current portfolio value (cash excluded). Can be recomputed asynchronously so reading
// every stored portfolio does not happen on the calling thread. Portfolios with no value and no realized profit
// are not ranked.
public class Leaderboard {

    public record Entry(UUID uuid, String name, double value, double realizedProfit, int positions) {}

    private final InvestPlugin plugin;
    private final AtomicBoolean running = new AtomicBoolean(false);

    private volatile List<Entry> entries = Collections.emptyList();
    private volatile Map<UUID, Integer> ranks = Collections.emptyMap();
    private volatile long lastUpdated = 0;
    private volatile int investorCount = 0;

    public Leaderboard(InvestPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Gets the top entries from the last computed leaderboard.
     *
     * @return an unmodifiable list of the top entries
     */
    public List<Entry> getEntries() {
        return entries;
    }

    /**
     * Gets the 1-based rank of a player from the last computed leaderboard.
     *
     * @param uuid the player's UUID
     * @return their rank, or -1 if they are not ranked
     */
    public int getRank(UUID uuid) {
        Integer rank = ranks.get(uuid);
        return rank == null ? -1 : rank;
    }

    /**
     * Gets the time the leaderboard was last updated.
     *
     * @return the last update timestamp (ms since epoch)
     */
    public long getLastUpdated() {
        return lastUpdated;
    }

    /**
     * Gets the number of investors ranked in the last computation.
     *
     * @return the total number of ranked investors
     */
    public int getInvestorCount() {
        return investorCount;
    }

    /**
     * Checks if the leaderboard's data is stale.
     *
     * @param maxAgeMillis the maximum age in milliseconds before the data is considered stale
     * @return true if the data is older than the specified age
     */
    public boolean isStale(long maxAgeMillis) {
        return System.currentTimeMillis() - lastUpdated > maxAgeMillis;
    }

    /** Recompute the leaderboard off the main thread. Thread-safe and re-entrancy guarded. */
    public void refreshAsync() {
        if (!running.compareAndSet(false, true)) return; // a refresh is already in flight

        // Snapshot current prices on the calling thread, then fold/sort off it.
        Map<String, Double> prices = new HashMap<>();
        for (Stock stock : plugin.getMarketManager().getAllStocks()) {
            prices.put(stock.getKey(), stock.getPrice());
        }

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                compute(prices);
            } catch (Throwable t) {
                plugin.getLogger().warning("Leaderboard refresh failed: " + t.getMessage());
            } finally {
                running.set(false);
            }
        });
    }

    /** Compute synchronously on the calling thread; this reads portfolio files from disk. */
    public void refreshNow() {
        Map<String, Double> prices = new HashMap<>();
        for (Stock stock : plugin.getMarketManager().getAllStocks()) {
            prices.put(stock.getKey(), stock.getPrice());
        }
        compute(prices);
    }

    private void compute(Map<String, Double> prices) {
        List<Entry> all = new ArrayList<>();
        plugin.getPortfolioManager().forEachPortfolio(portfolio -> {
            double value = portfolio.getValue(prices);
            if (value <= 0 && portfolio.getRealizedProfit() == 0) return; // empty, no history worth ranking
            String name = portfolio.getLastKnownName();
            all.add(new Entry(portfolio.getPlayerUUID(), name == null ? "Unknown" : name, value,
                    portfolio.getRealizedProfit(), portfolio.getHoldings().size()));
        });
        all.sort((a, b) -> Double.compare(b.value(), a.value()));

        Map<UUID, Integer> rankMap = new HashMap<>();
        for (int i = 0; i < all.size(); i++) rankMap.put(all.get(i).uuid(), i + 1);

        int max = plugin.getMarketManager().getSettings().leaderboardSize();
        investorCount = all.size();
        this.ranks = rankMap;
        this.entries = Collections.unmodifiableList(new ArrayList<>(all.subList(0, Math.min(max, all.size()))));
        this.lastUpdated = System.currentTimeMillis();
    }
}
