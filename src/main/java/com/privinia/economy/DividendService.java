package com.privinia.economy;

import com.privinia.InvestPlugin;
import com.privinia.market.MarketSettings;
import com.privinia.market.Stock;
import com.privinia.player.PlayerPortfolio;
import com.privinia.util.MessageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Pays dividends to investors based on their holdings and each stock's dividend per share.
 *
 * <p>Cached portfolios are paid first on the calling thread. All other stored portfolios are then scanned
 * asynchronously; their dividend history is recorded and saved there, and the deposits happen back on the main
 * thread. Offline holders last seen before the configured inactivity window are skipped.
 *
 * <p>{@link #running} prevents overlapping payouts.
 */
public class DividendService {

    private final InvestPlugin plugin;

    /** Dividend payout parameters for one stock. */
    private record StockPayout(String name, double perShare) {}

    /** The aggregated dividend owed to one player, keyed by {@code uuid}. */
    private record PlayerPayout(UUID uuid, double total, List<String> lines) {}

    private final AtomicBoolean running = new AtomicBoolean(false);
    /** Epoch millis of the last completed payout (0 if never run this session). */
    private volatile long lastPayout = 0L;
    /** Total money paid out in the last completed payout. */
    private volatile double lastTotalPaid = 0.0;
    /** Number of recipients in the last completed payout. */
    private volatile int lastRecipients = 0;

    public DividendService(InvestPlugin plugin) {
        this.plugin = plugin;
    }

    /** @return epoch millis of the last completed payout, or 0 if none this session. */
    public long getLastPayout() { return lastPayout; }

    /** @return total money paid out in the last completed payout. */
    public double getLastTotalPaid() { return lastTotalPaid; }

    /** @return number of recipients in the last completed payout. */
    public int getLastRecipients() { return lastRecipients; }

    /**
     * Runs a dividend payout, skipping if one is already in progress.
     *
     * @return {@code true} if the payout was started or no stock pays a dividend, {@code false} if one was already
     *         running or the payout failed
     */
    public boolean payDividends() {
        if (!running.compareAndSet(false, true)) return false;

        try {
            Map<String, StockPayout> stocks = new HashMap<>();
            for (Stock stock : plugin.getMarketManager().getAllStocks()) {
                if (!(stock.getDividendYield() > 0)) continue;
                stocks.put(stock.getKey(), new StockPayout(stock.getName(), stock.getDividendPerShare()));
            }
            if (stocks.isEmpty()) {
                running.set(false);
                return true; // nothing pays a dividend
            }

            MarketSettings settings = plugin.getMarketManager().getSettings();
            long cutoff = settings.dividendInactiveDays() > 0
                    ? System.currentTimeMillis() - settings.dividendInactiveDays() * 86_400_000L : 0L;
            Set<UUID> scanned = new HashSet<>();
            double totalPaid = 0;
            int recipients = 0;

            // Pass 1 — cached portfolios: pay immediately.
            for (PlayerPortfolio pf : plugin.getPortfolioManager().getCachedPortfolios()) {
                scanned.add(pf.getPlayerUUID());
                Player online = Bukkit.getPlayer(pf.getPlayerUUID());
                PlayerPayout payout = compute(pf, stocks, online != null, online != null ? 0L : cutoff);
                if (payout == null) continue;
                OfflinePlayer target = online != null ? online : Bukkit.getOfflinePlayer(pf.getPlayerUUID());
                if (!deposit(target, payout)) continue;
                plugin.getPortfolioManager().savePortfolio(pf.getPlayerUUID());
                totalPaid += payout.total();
                recipients++;
                if (online != null) notify(online, payout);
            }

            // Pass 2 — load every other portfolio (off-thread) so eligible offline holders get paid too.
            final double scanTotal = totalPaid;
            final int scanCount = recipients;
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                List<PlayerPayout> pending = new ArrayList<>();
                try {
                    plugin.getPortfolioManager().forEachPortfolio(pf -> {
                        if (scanned.contains(pf.getPlayerUUID())) return;
                        PlayerPayout payout = compute(pf, stocks, false, cutoff);
                        if (payout != null) pending.add(payout);
                    });
                    // Persist the dividend history and trimmed history for every pending holder.
                    for (PlayerPayout payout : pending) {
                        plugin.getPortfolioManager().modifyAndSave(payout.uuid(), pf -> {
                            for (Map.Entry<String, Integer> holding : pf.getHoldings().entrySet()) {
                                StockPayout stock = stocks.get(holding.getKey());
                                if (stock == null || holding.getValue() <= 0) continue;
                                double gross = round(stock.perShare() * holding.getValue());
                                if (gross > 0) pf.recordDividend(stock.name(), holding.getValue(), gross, false);
                            }
                            pf.trimHistory(settings.transactionHistorySize());
                        });
                    }
                } catch (Throwable t) {
                    plugin.getLogger().warning("Dividend scan failed: " + t.getMessage());
                }

                Bukkit.getScheduler().runTask(plugin, () -> {
                    double total = scanTotal;
                    int count = scanCount;
                    try {
                        for (PlayerPayout payout : pending) {
                            OfflinePlayer target = Bukkit.getOfflinePlayer(payout.uuid());
                            if (!deposit(target, payout)) continue;
                            total += payout.total();
                            count++;
                        }
                    } finally {
                        running.set(false);
                    }
                    lastPayout = System.currentTimeMillis();
                    lastTotalPaid = total;
                    lastRecipients = count;
                    if (count > 0 && settings.dividendAnnounce()) {
                        Bukkit.broadcast(MessageUtil.c("§6§l[Invest] §b✦ Dividends paid: §f"
                                + MessageUtil.formatMoney(total) + " §7to §f" + count + " §7investor"
                                + (count == 1 ? "" : "s") + "."));
                    }
                    plugin.getLogger().info("Dividends: paid " + MessageUtil.formatMoney(total)
                            + " to " + count + " investors.");
                });
            });
            return true;
        } catch (Throwable t) {
            running.set(false);
            plugin.getLogger().severe("Dividend payout failed: " + t.getMessage());
            return false;
        }
    }

    /**
     * Computes one player's dividend, recording each holding in memory if the portfolio is cached.
     * Returns null when nothing is owed.
     */
    private PlayerPayout compute(PlayerPortfolio pf, Map<String, StockPayout> stocks, boolean online, long cutoff) {
        if (!online && cutoff > 0 && pf.getLastSeen() > 0 && pf.getLastSeen() < cutoff) return null;
        Map<String, Integer> holdings = pf.getHoldings();
        if (holdings.isEmpty()) return null;

        double total = 0;
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : holdings.entrySet()) {
            StockPayout stock = stocks.get(entry.getKey());
            if (stock == null || entry.getValue() <= 0) continue;
            double gross = round(stock.perShare() * entry.getValue());
            if (gross <= 0) continue;
            total += gross;
            lines.add(" §e" + stock.name() + " §7x" + entry.getValue() + " §f→ §b" + MessageUtil.formatMoney(gross));
            // Cached: record now. Uncached: recorded later through modifyAndSave.
            if (plugin.getPortfolioManager().isCached(pf.getPlayerUUID()))
                pf.recordDividend(stock.name(), entry.getValue(), gross, online);
        }
        if (total <= 0) return null;
        if (plugin.getPortfolioManager().isCached(pf.getPlayerUUID()))
            pf.trimHistory(plugin.getMarketManager().getSettings().transactionHistorySize());
        return new PlayerPayout(pf.getPlayerUUID(), round(total), lines);
    }

    /** Deposits a payout, logging the reason on failure. @return whether the deposit succeeded. */
    private boolean deposit(OfflinePlayer target, PlayerPayout payout) {
        if (plugin.getVaultHook().deposit(target, payout.total())) return true;
        plugin.getLogger().warning("Dividend deposit failed for " + payout.uuid() + ": "
                + plugin.getVaultHook().getLastError());
        return false;
    }

    private void notify(Player player, PlayerPayout payout) {
        MessageUtil.send(player, "§b✦ Dividend received: §f" + MessageUtil.formatMoney(payout.total()));
        for (String line : payout.lines()) MessageUtil.raw(player, line);
    }

    private static double round(double value) {
        return Math.round(value * 100.0) / 100.0;
    }
}
