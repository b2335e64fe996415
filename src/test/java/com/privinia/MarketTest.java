/*
 * Checks the market both through the running plugin and by calling MarketSettings and Stock
 * directly. Timed updates must keep each move within the per-tick limit and the price bounds, trim
 * history and save market.yml. Admin events must raise all prices, hit one stock or add boosted
 * ticks, and dividends must reach online and offline holders but not one unseen for 31 days. The
 * rule tests cover loading from legacy keys with clamping, tick capping, mean reversion and
 * history sampling.
 */
package com.privinia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privinia.market.MarketManager;
import com.privinia.market.MarketSettings;
import com.privinia.market.Stock;
import com.privinia.player.Transaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class MarketTest extends PluginTest {

    /**
     * Snapshot of each stock name to its current price, taken before a change so every stock can
     * be compared after it.
     */
    private Map<String, Double> prices() {
        Map<String, Double> prices = new HashMap<>();
        for (Stock stock : plugin().getMarketManager().getAllStocks()) prices.put(stock.getName(), stock.getPrice());
        return prices;
    }

    @Test
    void tickerMovesPricesWithinLimitsKeepsHistoryAndSaves() throws Exception {
        // A 5-second interval is 100 server ticks at 20 per second, so each advance below triggers
        // exactly one update; the bounds 24.9 and 255.0 can clip a move.
        start("market.event-chance", 0.0, "market.update-interval", 5, "market.max-tick-change", 0.05,
                "market.history-size", 4, "market.min-price", 24.9, "market.max-price", 255.0,
                "market.announce-updates", true);
        run("join Steve");
        for (int update = 0; update < 5; update++) {
            Map<String, Double> before = prices();
            host.advance(100);
            assertEquals(update + 1, plugin().getMarketManager().getTickCount());
            for (Stock stock : plugin().getMarketManager().getAllStocks()) {
                double last = before.get(stock.getName());
                double price = stock.getPrice();
                assertTrue(price >= 24.9 && price <= 255.0, stock.getName() + " " + price);
                // A price sitting on a bound is exempt, because clamping set it rather than the 5%
                // step; otherwise a price of 100 may move at most to 95 or 105, with 1e-9 allowed
                // for floating error.
                assertTrue(price == 24.9 || price == 255.0 || Math.abs(price / last - 1) <= 0.05 + 1e-9,
                        stock.getName() + " moved from " + last + " to " + price);
            }
        }
        // After five updates, the history size of 4 holds both in memory and in the saved file,
        // and the saved price matches within half a cent.
        YamlConfiguration market = YamlConfiguration.loadConfiguration(file("market.yml"));
        for (Stock stock : plugin().getMarketManager().getAllStocks()) {
            assertEquals(4, stock.getPriceHistory().size());
            List<Double> saved = market.getDoubleList("stocks." + stock.getName() + ".history");
            assertEquals(4, saved.size());
            assertEquals(stock.getPrice(), market.getDouble("stocks." + stock.getName() + ".price"), 0.005);
        }
        assertTrue(said("Steve").contains("Market update | ▲ "));
    }

    @Test
    void eventsMoveAllStocksOneStockOrRaiseVolatility() throws Exception {
        start("market.event-chance", 0.0);
        Map<String, Double> before = prices();
        // Boom must raise every stock; with event chance 0 it is the only event.
        run("/investadmin event boom");
        for (Stock stock : plugin().getMarketManager().getAllStocks()) {
            assertTrue(stock.getPrice() > before.get(stock.getName()), stock.getName());
        }
        assertTrue(said("Console").contains("MARKET BOOM!"));

        before = prices();
        run("/investadmin event scandal GlowFoods");
        for (Stock stock : plugin().getMarketManager().getAllStocks()) {
            boolean target = stock.getName().equals("GlowFoods");
            // Scandal lowers only the named stock, and every other stock must keep exactly the
            // same price.
            assertEquals(target, stock.getPrice() < before.get(stock.getName()), stock.getName());
            if (!target) assertEquals(before.get(stock.getName()), stock.getPrice());
        }
        assertTrue(said("Console").contains("GlowFoods is rocked by a corporate scandal"));

        MarketManager market = plugin().getMarketManager();
        run("/investadmin event volatility_spike");
        // The spike grants 6 boosted ticks and each admin tick uses one, so two ticks take it from
        // 6 to 4.
        assertEquals(6, market.getVolatilityBoostTicks());
        run("/investadmin tick", "/investadmin tick");
        assertEquals(4, market.getVolatilityBoostTicks());
    }

    @Test
    void dividendsPayOnlineAndOfflineHoldersButNotLongInactiveOnes() throws Exception {
        start("market.event-chance", 0.0);
        run("eco Steve 10000", "eco Alex 10000", "eco Bob 10000",
                "Steve /invest buy ObsidianBank 10", "Alex /invest buy ObsidianBank 5", "Bob /invest buy ObsidianBank 5",
                "quit Alex", "quit Bob");
        // 31 days in milliseconds; the long literal 31L keeps 31 × 86,400,000 = 2,678,400,000 from
        // overflowing int.
        long old = System.currentTimeMillis() - 31L * 86_400_000L;
        // Bob is offline, so his last-seen time is changed in his saved portfolio.
        plugin().getPortfolioManager().modifyAndSave(player("Bob").getUniqueId(), p -> p.setLastSeen(old));
        double steve = balance("Steve");
        double alex = balance("Alex");
        double bob = balance("Bob");
        clear();

        run("/investadmin dividends");
        // Two ticks let the payout finish. 10 shares pay $36 and 5 pay $18, which is $3.60 a
        // share; Bob, last seen 31 days ago, is skipped, so $54 goes to 2 investors.
        host.advance(2);
        assertEquals(steve + 36.0, balance("Steve"), 1e-9);
        assertTrue(said("Steve").contains("Dividend received: $36.00"));
        assertEquals(alex + 18.0, balance("Alex"), 1e-9);
        // Alex, though offline, still gets the money and keeps it as unread dividends, and his
        // newest history entry, at index 0, is a DIVIDEND.
        assertEquals(18.0, portfolioFile("Alex").getDouble("stats.unread-dividends", 0), 1e-9);
        assertEquals(Transaction.Type.DIVIDEND, portfolio("Alex").getHistory().get(0).getType());
        assertEquals(bob, balance("Bob"), 1e-9);
        assertEquals(0, portfolioFile("Bob").getDouble("stats.total-dividends", 0));
        assertTrue(said("Console").contains("Dividends paid: $54.00 to 2 investors."));
        assertEquals(2, plugin().getDividendService().getLastRecipients());
    }

    // ---- rules ----

    private static MarketSettings settings(Object... keys) {
        YamlConfiguration config = new YamlConfiguration();
        // Keys and values alternate, and the config lives only in memory, so MarketSettings is
        // tested without a file or plugin.
        for (int i = 0; i < keys.length; i += 2) config.set((String) keys[i], keys[i + 1]);
        return MarketSettings.load(config);
    }

    @Test
    void settingsReadV1FlatKeysAndClamp() {
        // Each legacy value is out of range and comes back clamped: interval 2 becomes 5 seconds,
        // chance 3.0 becomes 1.0, max shares 0 becomes 1, history 1 becomes 2, min price 0 becomes
        // 0.01 and reversion -1 becomes 0.
        MarketSettings legacy = settings("market-update-interval", 2, "market-event-chance", 3.0,
                "transaction-fee", 0.05, "max-shares-per-stock", 0, "market.history-size", 1,
                "market.min-price", 0.0, "market.mean-reversion", -1.0);
        assertEquals(5, legacy.updateIntervalSeconds());
        assertEquals(1.0, legacy.eventChance());
        assertEquals(0.05, legacy.transactionFee());
        assertEquals(1, legacy.maxSharesPerStock());
        assertEquals(2, legacy.historySize());
        assertEquals(0.01, legacy.minPrice());
        assertEquals(0.0, legacy.meanReversion());

        // With both spellings set, the nested key wins, 120 over 60 and 0.01 over 0.05; an empty
        // config gives 300 seconds.
        MarketSettings both = settings("market-update-interval", 60, "market.update-interval", 120,
                "transaction-fee", 0.05, "trading.transaction-fee", 0.01);
        assertEquals(120, both.updateIntervalSeconds());
        assertEquals(0.01, both.transactionFee());
        assertEquals(300, settings().updateIntervalSeconds());
    }

    @Test
    void tickIsCappedAndRevertsTowardTheBasePrice() {
        MarketSettings capped = settings("market.max-tick-change", 0.1, "market.mean-reversion", 0.0);
        // Fifty ticks run with a 10% cap and no reversion, each checked against the price before
        // it.
        Stock wild = new Stock("Wild", 100, 10.0, 0, null);
        for (int i = 0; i < 50; i++) {
            double last = wild.getPrice();
            wild.tick(capped, 1.0);
            assertTrue(Math.abs(wild.getPrice() / last - 1) <= 0.1 + 1e-9);
        }

        Stock calm = new Stock("Calm", 50, 0.0, 0, null);
        calm.setBasePrice(100);
        // A reversion of 0.5 moves the price halfway to the base: 50 + 0.5 × (100 − 50) = 75.
        calm.tick(settings("market.mean-reversion", 0.5, "market.max-tick-change", 0.0), 1.0);
        assertEquals(75.0, calm.getPrice(), 1e-9);
    }

    @Test
    void sampledHistoryKeepsTheNewestPoint() {
        Stock stock = new Stock("Test", 1, 0, 0, null);
        List<Double> prices = new ArrayList<>();
        for (int i = 1; i <= 100; i++) prices.add((double) i);
        stock.setPriceHistory(prices, 100);
        // Sampling the 100 points 1 to 100 down to 7 must still end on 100, and asking for all 100
        // returns the history unchanged.
        List<Double> sampled = stock.getSampledHistory(7);
        assertEquals(7, sampled.size());
        assertEquals(100.0, sampled.get(6));
        assertEquals(prices, stock.getSampledHistory(100));
    }
}
