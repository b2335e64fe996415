/*
 * Runs the plugin through enable, disable and restart on the test host and checks what survives. A
 * first enable writes config.yml and a ten-stock market.yml, and the plugin answers console
 * commands. A host without an economy leaves the plugin disabled with its commands unknown.
 * Prices, histories and portfolios reload unchanged after a restart. Quitting saves and evicts a
 * portfolio, and dividends paid while offline are announced 40 ticks after the next join.
 */
package com.privinia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privinia.market.Stock;
import com.privinia.player.PlayerPortfolio;
import com.privinia.player.Transaction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class LifecycleTest extends PluginTest {

    @Test
    void enableWritesConfigAndMarketAndAnswersCommands() throws Exception {
        // With no settings, start copies no config, so the config.yml checked next is one the
        // plugin wrote itself.
        start();
        assertTrue(file("config.yml").isFile());
        assertEquals(10, plugin().getMarketManager().getAllStocks().size());
        YamlConfiguration market = YamlConfiguration.loadConfiguration(file("market.yml"));
        assertEquals(10, market.getConfigurationSection("stocks").getKeys(false).size());
        assertEquals("OBSIDIAN", market.getString("stocks.ObsidianBank.icon"));

        run("/invest market", "/investadmin status");
        assertTrue(said("Console").contains("ObsidianBank $180.00"));
        assertTrue(said("Console").contains("Stocks listed: 10"));
    }

    @Test
    void withoutAnEconomyThePluginDisablesItself() throws Exception {
        // false registers no economy, and the notice is looked for across all collected output
        // rather than in one recipient's lines.
        restart(false);
        assertFalse(plugin().isEnabled());
        assertTrue(String.join("\n", out).contains("Vault not found"));

        run("/invest market", "Steve /invest market", "/investadmin status");
        assertTrue(said("Console").startsWith("Unknown command"));
        assertFalse(said("Console").contains("Stock Market"));
        assertTrue(said("Steve").startsWith("Unknown command"));
    }

    @Test
    void pricesHistoryAndPortfoliosSurviveARestart() throws Exception {
        // An event chance of 0 keeps random events out of the two admin ticks.
        start("market.event-chance", 0.0);
        // Buying 10 and selling 4 leaves 6 shares, and the sale does not move the $180 average
        // cost.
        run("eco Steve 10000", "Steve /invest buy ObsidianBank 10", "Steve /invest sell ObsidianBank 4",
                "/investadmin tick", "/investadmin tick");
        Map<String, List<Double>> histories = new HashMap<>();
        for (Stock stock : plugin().getMarketManager().getAllStocks()) {
            histories.put(stock.getName(), stock.getPriceHistory());
        }
        PlayerPortfolio before = portfolio("Steve");
        List<String> ledger = before.getHistory().stream().map(Transaction::display).collect(Collectors.toList());

        restart(true);
        for (Stock stock : plugin().getMarketManager().getAllStocks()) {
            List<Double> expected = histories.get(stock.getName());
            // Two admin ticks give three history points, the newest (index 2) being the current
            // price; every value is compared within half a cent.
            assertEquals(3, stock.getPriceHistory().size());
            for (int i = 0; i < expected.size(); i++) assertEquals(expected.get(i), stock.getPriceHistory().get(i), 0.005);
            assertEquals(expected.get(2), stock.getPrice(), 0.005);
        }
        PlayerPortfolio after = portfolio("Steve");
        assertEquals(6, after.getShares("ObsidianBank"));
        assertEquals(180.0, after.getAvgBuyPrice("ObsidianBank"), 1e-9);
        assertEquals(before.getRealizedProfit(), after.getRealizedProfit(), 0.005);
        assertEquals(before.getTotalFeesPaid(), after.getTotalFeesPaid(), 0.005);
        assertEquals("Steve", after.getLastKnownName());
        // The ledger is compared through display text, entry by entry and in order.
        assertEquals(ledger, after.getHistory().stream().map(Transaction::display).collect(Collectors.toList()));
    }

    @Test
    void quitSavesThePortfolioAndJoinAnnouncesDividendsEarnedAway() throws Exception {
        start();
        run("eco Steve 10000", "Steve /invest buy ObsidianBank 10", "quit Steve");
        // Quitting drops Steve from the cache and writes his holdings under the lower-case key
        // obsidianbank.
        assertFalse(plugin().getPortfolioManager().isCached(player("Steve").getUniqueId()));
        assertEquals(10, portfolioFile("Steve").getInt("holdings.obsidianbank.shares", 0));

        run("/investadmin dividends");
        host.advance(2);
        // Two ticks let the payout run; Steve is offline, so the $36.00 on 10 shares is kept as
        // unread-dividends in his file.
        assertEquals(36.0, portfolioFile("Steve").getDouble("stats.unread-dividends", 0), 1e-9);

        clear();
        run("join Steve");
        // Advancing 39 ticks and then 1 pins the announcement to exactly the 40th tick after
        // joining, and reading it resets unread dividends to 0.
        host.advance(39);
        assertFalse(said("Steve").contains("While you were away"));
        host.advance(1);
        assertTrue(said("Steve").contains("While you were away you earned $36.00 in dividends."));
        assertEquals(0, portfolio("Steve").getUnreadDividends());
    }
}
