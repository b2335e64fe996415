package com.privinia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privinia.market.Stock;
import com.privinia.player.Transaction;

import java.util.List;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import standin.StandInEconomy;

class InvestAdminCommandTest extends PluginTest {

    private YamlConfiguration market() {
        return YamlConfiguration.loadConfiguration(file("market.yml"));
    }

    @Test
    void reloadTickAndEvents() throws Exception {
        start("market.event-chance", 0.0);
        setConfig("market.update-interval", 60, "use-vault-format", true);
        run("op Alex", "Alex /investadmin reload", "/invest market", "/investadmin tick");
        assertTrue(said("Console").contains("ObsidianBank 180.00 coins"));
        assertEquals(60, plugin().getMarketManager().getSettings().updateIntervalSeconds());
        assertEquals(1, plugin().getMarketManager().getTickCount());
        assertTrue(said("Alex").contains("Configuration reloaded."));

        double before = stock("IronWorks").getPrice();
        run("/investadmin event breakthrough IronWorks", "/investadmin event nope", "/investadmin event boom Nope",
                "/investadmin event boom DiamondCorp");
        assertTrue(stock("IronWorks").getPrice() >= before * 1.2);
        assertTrue(said("Console").contains("Triggered BREAKTHROUGH on IronWorks."));
        assertTrue(said("Console").contains("Triggered BOOM."));
        assertTrue(said("Console").contains("Unknown event 'nope'. Events: boom, crash, minor_boom"));
        assertTrue(said("Console").contains("Stock 'Nope' not found!"));
    }

    @Test
    void addListsAStockAndRefusesBadValues() throws Exception {
        start();
        run("/investadmin add TestCo 12.5 0.1 0.01 A test company", "/investadmin add testco 1 1",
                "/investadmin add Bad -5 0.1", "/investadmin add Bad 5 -1", "/investadmin add Bad abc 0.1");
        Stock stock = stock("TestCo");
        assertEquals(12.5, stock.getPrice());
        assertEquals(0.01, stock.getTrend());
        assertEquals("A test company", stock.getDescription());
        assertEquals(12.5, market().getDouble("stocks.TestCo.price"));
        String said = said("Console");
        assertTrue(said.contains("Stock 'testco' is already listed."));
        assertTrue(said.contains("Price must be greater than 0!"));
        assertTrue(said.contains("Volatility can't be negative!"));
        assertTrue(said.contains("Price, volatility and trend must be numbers."));
        assertNull(stock("Bad"));
    }

    @Test
    void removeRefundsHolders() throws Exception {
        start();
        run("eco Steve 1000", "eco Alex 1000", "eco Kai 1000", "Steve /invest buy GlowFoods 2",
                "Alex /invest buy GlowFoods 4", "Kai /invest buy GlowFoods 1", "quit Alex");
        // An economy that refuses every deposit to Kai: his shares must stay held.
        host.server().getServicesManager().register(Economy.class, new StandInEconomy() {
            @Override
            public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
                return player.getUniqueId().equals(player("Kai").getUniqueId())
                        ? new EconomyResponse(false, "Account is full") : host.economy().depositPlayer(player, amount);
            }
        });
        plugin().getVaultHook().setup();
        run("/investadmin remove glowfoods", "/investadmin delist Nope");
        assertNull(stock("GlowFoods"));
        assertFalse(market().contains("stocks.GlowFoods"));
        assertEquals(949.0 + 50.0, balance("Steve"), 1e-9);
        assertEquals(898.0 + 100.0, balance("Alex"), 1e-9);
        assertTrue(said("Steve").contains("GlowFoods was delisted. Your 2 shares were refunded for $50.00."));
        assertTrue(said("Console").contains("Delisted GlowFoods: 3 holders, 6 shares refunded for $150.00."));
        assertEquals(1, portfolio("Kai").getShares("GlowFoods"));
        assertEquals(1, portfolioFile("Kai").getInt("holdings.glowfoods.shares", 0));
        assertTrue(said("Console").contains("Stock 'Nope' not found!"));
        assertEquals(0, portfolioFile("Alex").getInt("holdings.glowfoods.shares", 0));
        assertEquals(Transaction.Type.LIQUIDATED, portfolio("Alex").getHistory().get(0).getType());
    }

    @Test
    void setChangesStockFieldsAndSaves() throws Exception {
        start();
        run("/investadmin set DiamondCorp price 300", "/investadmin set DiamondCorp base-price 280",
                "/investadmin set DiamondCorp volatility 0.2", "/investadmin set DiamondCorp trend -0.01",
                "/investadmin set DiamondCorp dividend-yield 0.05", "/investadmin set DiamondCorp icon emerald",
                "/investadmin set DiamondCorp description Shiny and new", "/investadmin set DiamondCorp colour red",
                "/investadmin set DiamondCorp price lots");
        Stock stock = stock("DiamondCorp");
        assertEquals(300.0, stock.getPrice());
        assertEquals(List.of(250.0, 300.0), stock.getPriceHistory());
        assertEquals(280.0, stock.getBasePrice());
        assertEquals(0.2, stock.getVolatility());
        assertEquals(-0.01, stock.getTrend());
        assertEquals(0.05, stock.getDividendYield());
        assertEquals("EMERALD", stock.getIcon());
        assertEquals("Shiny and new", stock.getDescription());
        YamlConfiguration market = market();
        assertEquals(300.0, market.getDouble("stocks.DiamondCorp.price"));
        assertEquals("Shiny and new", market.getString("stocks.DiamondCorp.description"));
        assertTrue(said("Console").contains("Unknown field 'colour'. Fields: price, base-price"));
        assertTrue(said("Console").contains("'lots' is not a number."));
    }

    @Test
    void giveGrantsSharesToOnlineAndStoredPlayers() throws Exception {
        start();
        run("join Steve", "join Alex", "quit Alex", "/investadmin give steve DiamondCorp 3",
                "/investadmin give Alex IronWorks 2", "/investadmin give Steve DiamondCorp 0",
                "/investadmin give Nobody DiamondCorp 1");
        assertEquals(3, portfolio("Steve").getShares("DiamondCorp"));
        assertEquals(250.0, portfolio("Steve").getAvgBuyPrice("DiamondCorp"));
        assertTrue(said("Steve").contains("You received 3x DiamondCorp from an admin."));
        assertEquals(2, portfolioFile("Alex").getInt("holdings.ironworks.shares", 0));
        assertEquals(Transaction.Type.GRANT, portfolio("Alex").getHistory().get(0).getType());
        String said = said("Console");
        assertTrue(said.contains("Gave 2x IronWorks to Alex."));
        assertTrue(said.contains("Amount must be greater than 0!"));
        assertTrue(said.contains("Player 'Nobody' not found."));
    }

    @Test
    void dividendsRefreshAndStatus() throws Exception {
        start();
        run("eco Steve 1000", "Steve /invest buy ObsidianBank 5", "/investadmin dividends", "/investadmin dividends");
        assertTrue(said("Console").contains("Dividend payout started"));
        assertTrue(said("Console").contains("A payout is already running or failed."));
        host.advance(1);
        run("/investadmin refresh", "/investadmin status");
        String said = said("Console");
        assertTrue(said.contains("Leaderboard refreshed: 1 investors ranked."));
        assertTrue(said.contains("Stocks listed: 10"));
        assertTrue(said.contains("Market ticks: 0"));
        assertTrue(said.contains("Last dividends: $18.00 to 1 investors, 0s ago"));
        assertTrue(said.contains("Leaderboard: 1 investors, updated 0s ago"));
        assertTrue(said.contains("PlaceholderAPI: registered"));
    }

    @Test
    void tabCompletionAndTheAdminGate() throws Exception {
        start();
        run("op Alex", "join Alex", "join Steve");
        assertEquals(List.of("reload", "remove", "refresh"), host.server().tabComplete(player("Alex"), "investadmin re"));
        assertEquals(List.of("volatility_spike"), host.server().tabComplete(player("Alex"), "investadmin event v"));
        assertEquals(List.of("GlowFoods", "GoldReserve"), host.server().tabComplete(player("Alex"), "investadmin event boom g"));
        assertEquals(List.of("dividend-yield", "description"), host.server().tabComplete(player("Alex"), "investadmin set IronWorks d"));
        assertEquals(List.of("Alex", "Steve"), host.server().tabComplete(player("Alex"), "investadmin give "));
        assertEquals(List.of(), host.server().tabComplete(player("Steve"), "investadmin "));

        run("Steve /investadmin tick", "Steve /investadmin", "Alex /investadmin");
        assertEquals(0, plugin().getMarketManager().getTickCount());
        assertEquals(2, said("Steve").split("You don't have permission to manage the market.", -1).length - 1);
        assertTrue(said("Alex").contains("/investadmin give <player> <stock> <amount>"));
    }
}
