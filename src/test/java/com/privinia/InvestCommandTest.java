package com.privinia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privinia.gui.StockGraphGUI;

import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class InvestCommandTest extends PluginTest {

    private List<String> tab(String who, String line) {
        return host.server().tabComplete(player(who), line);
    }

    @Test
    void helpAndMarketForPlayersAndConsole() throws Exception {
        start();
        run("Steve /invest", "Steve /invest nonsense");
        assertEquals(2, said("Steve").split("Investment Help", -1).length - 1);
        assertTrue(said("Steve").contains("/invest buy <stock> <amount|max> - Buy shares"));

        run("eco Steve 1000", "Steve /invest buy DiamondCorp 2");
        clear();
        run("Steve /invest market", "/invest market");
        assertTrue(said("Steve").contains("DiamondCorp $250.00 0.00% ✦ [2 owned] <click: /invest info DiamondCorp>"));
        assertTrue(said("Console").contains(" DiamondCorp $250.00 0.00% ✦ <click: /invest info DiamondCorp>"));
        assertFalse(said("Console").contains("owned"));
        assertTrue(said("Console").contains("Next update in 5m"));
    }

    @Test
    void buyChargesFeesAndRespectsFundsAndTheCap() throws Exception {
        start("trading.max-shares-per-stock", 5);
        run("eco Steve 1000", "Steve /invest buy DiamondCorp 2");
        assertTrue(said("Steve").contains("Purchased 2x DiamondCorp for $500.00 + $10.00 fee = $510.00"));
        assertEquals(490.0, balance("Steve"), 1e-9);

        run("Steve /invest buy DiamondCorp 2");
        assertTrue(said("Steve").contains("Insufficient funds! You need $510.00 (includes 2.0% fee). Balance: $490.00"));
        assertEquals(2, portfolio("Steve").getShares("DiamondCorp"));

        run("Steve /invest buy GlowFoods 6", "Steve /invest buy GlowFoods 0", "Steve /invest buy GlowFoods x");
        assertTrue(said("Steve").contains("You can hold a maximum of 5 shares per stock! (You own 0)"));
        assertTrue(said("Steve").contains("Amount must be greater than 0!"));
        assertTrue(said("Steve").contains("Invalid amount!"));
        run("Steve /invest buy GlowFoods max", "Steve /invest buy IronWorks max");
        assertEquals(5, portfolio("Steve").getShares("GlowFoods"));
        assertEquals(5, portfolio("Steve").getShares("IronWorks"));
        run("eco Steve 100", "Steve /invest buy RedstoneTech max");
        assertTrue(said("Steve").contains("You can't afford any shares of RedstoneTech"));
    }

    @Test
    void sellPaysProceedsLessTheFee() throws Exception {
        start();
        run("eco Steve 1000", "Steve /invest buy DiamondCorp 3", "eco Steve 0", "Steve /invest sell DiamondCorp 1");
        assertTrue(said("Steve").contains("Sold 1x DiamondCorp for $250.00 - $5.00 fee = $245.00 | P/L: -$5.00"));
        assertEquals(245.0, balance("Steve"), 1e-9);

        run("Steve /invest sell DiamondCorp 5");
        assertTrue(said("Steve").contains("You only own 2 shares of DiamondCorp!"));
        run("Steve /invest sell DiamondCorp all", "Steve /invest sell DiamondCorp all");
        assertEquals(0, portfolio("Steve").getShares("DiamondCorp"));
        assertEquals(735.0, balance("Steve"), 1e-9);
        assertTrue(said("Steve").contains("You don't own any shares of DiamondCorp."));
    }

    @Test
    void tradesMoveThePriceWhenPriceImpactIsSet() throws Exception {
        start("trading.price-impact", 0.01, "market.event-chance", 0.0);
        run("eco Steve 10000", "Steve /invest buy DiamondCorp 3");
        assertEquals(257.5, stock("DiamondCorp").getPrice(), 1e-9);
        assertTrue(plugin().getMarketManager().isDirty());
        run("Steve /invest sell DiamondCorp 20");
        assertEquals(257.5, stock("DiamondCorp").getPrice(), 1e-9);
        run("Steve /invest sell DiamondCorp 2");
        assertEquals(257.5 * 0.98, stock("DiamondCorp").getPrice(), 1e-9);
        assertEquals(1, stock("DiamondCorp").getPriceHistory().size());
    }

    @Test
    void portfolioShowsOwnCashAndOthersOnlyToAdmins() throws Exception {
        start();
        run("eco Steve 1000", "Steve /invest buy DiamondCorp 2", "op Alex", "Steve /invest portfolio",
                "Alex /invest portfolio steve", "Bob /invest portfolio Steve", "Alex /invest portfolio Nobody");
        assertTrue(said("Steve").contains("Your Portfolio"));
        assertTrue(said("Steve").contains("DiamondCorp x2 $500.00 (+$0.00 0.00%)"));
        assertTrue(said("Steve").contains("Cash: $490.00  Net worth: $990.00"));
        assertTrue(said("Alex").contains("Steve's Portfolio"));
        assertTrue(said("Alex").contains("DiamondCorp x2 $500.00"));
        assertFalse(said("Alex").contains("Cash:"));
        assertTrue(said("Alex").contains("Player 'Nobody' not found."));
        assertTrue(said("Bob").contains("You can only view your own portfolio."));
        assertFalse(said("Bob").contains("DiamondCorp"));
    }

    @Test
    void historyShowsTheNewest15() throws Exception {
        start();
        run("eco Steve 100000");
        for (int i = 1; i <= 20; i++) run("Steve /invest buy GlowFoods " + i);
        clear();
        run("Steve /invest history");
        String[] lines = said("Steve").split("\n");
        assertTrue(lines[1].contains("BOUGHT 20x GlowFoods"));
        assertTrue(lines[15].contains("BOUGHT 6x GlowFoods"));
        assertEquals(" … 5 older entries", lines[16]);
        assertEquals(18, lines.length);
    }

    @Test
    void infoAndGraphForListedAndUnknownStocks() throws Exception {
        start();
        run("eco Steve 1000", "Steve /invest buy ObsidianBank 2", "Steve /invest info obsidianbank",
                "Steve /invest info Nope", "Steve /invest graph Nope");
        String info = said("Steve");
        assertTrue(info.contains("Price: $180.00"));
        assertTrue(info.contains("Dividend: $3.60/share every 1h"));
        assertTrue(info.contains("Your shares: 2 (avg $180.00)"));
        assertTrue(info.contains("[Buy 1] <click: /invest buy ObsidianBank 1>"));
        assertTrue(info.contains("Stock 'Nope' not found!"));
        assertEquals(2, info.split("not found!", -1).length - 1);

        run("Steve /invest graph ObsidianBank");
        StockGraphGUI gui = assertInstanceOf(StockGraphGUI.class, player("Steve").getOpenInventory().getHolder());
        assertEquals("ObsidianBank", gui.getStock().getName());
    }

    @Test
    void topRanksInvestorsForPlayersAndConsole() throws Exception {
        start();
        run("eco Steve 1000", "eco Alex 1000", "Steve /invest buy DiamondCorp 2", "Alex /invest buy GlowFoods 2",
                "Steve /invest top");
        assertTrue(said("Steve").contains("Nobody has invested yet") || said("Steve").contains("#1 Steve"));
        host.advance(1);
        clear();
        run("Steve /invest top", "/invest top");
        assertTrue(said("Steve").contains("#1 Steve — $500.00 in 1 stock"));
        assertTrue(said("Steve").contains("#2 Alex — $50.00 in 1 stock"));
        assertTrue(said("Steve").contains("You are ranked #1 of 2"));
        assertTrue(said("Console").contains("#1 Steve"));
        assertFalse(said("Console").contains("You are ranked"));
    }

    @Test
    void tabCompletesSubcommandsStocksAndAmounts() throws Exception {
        start();
        run("eco Steve 1000", "Steve /invest buy GlowFoods 1");
        assertEquals(List.of("buy"), tab("Steve", "invest b"));
        assertEquals(List.of("gui", "graph"), tab("Steve", "invest g"));
        assertEquals(List.of("DiamondCorp"), tab("Steve", "invest info dia"));
        assertEquals(10, tab("Steve", "invest buy ").size());
        assertEquals(List.of("GlowFoods"), tab("Steve", "invest sell "));
        assertEquals(List.of("1", "5", "10", "25", "50", "100", "max"), tab("Steve", "invest buy GlowFoods "));
        assertEquals(List.of("all"), tab("Steve", "invest sell GlowFoods a"));
        assertEquals(List.of(), tab("Steve", "invest portfolio "));
        run("op Alex");
        assertEquals(List.of("Steve"), tab("Alex", "invest portfolio S"));
    }

    @Test
    void consoleAndPlayersWithoutPermissionAreRefused() throws Exception {
        start();
        run("/invest buy DiamondCorp 1", "/invest top");
        assertTrue(said("Console").contains("Only players can use this command!"));
        assertTrue(said("Console").contains("Top Investors"));

        host.server().setPermissionDefault("invest.use", "false");
        run("eco Steve 1000", "Steve /invest buy DiamondCorp 1", "Steve /invest top");
        assertTrue(said("Steve").contains("You don't have permission to use the market."));
        assertTrue(said("Steve").contains("Top Investors"));
        assertEquals(0, portfolio("Steve").getShares("DiamondCorp"));
        Player steve = player("Steve");
        assertEquals(1000.0, host.economy().getBalance(steve), 1e-9);
    }
}
