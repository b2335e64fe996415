/*
 * Checks portfolio rules directly on PlayerPortfolio and Transaction, and against the running
 * plugin. It covers pooled average cost and realised profit, and trades that move no shares when
 * the economy refuses money. It also checks that transaction maps round-trip and that old
 * plain-text history still loads.
 */
package com.privinia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privinia.economy.TradeService;
import com.privinia.player.PlayerPortfolio;
import com.privinia.player.Transaction;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import standin.StandInEconomy;

class PortfolioRulesTest extends PluginTest {

    @Test
    void averageCostIsPooledAndSalesBookRealisedProfit() {
        PlayerPortfolio portfolio = new PlayerPortfolio(UUID.randomUUID());
        portfolio.buyShares("Gold", 10, 10, 1);
        portfolio.buyShares("gold", 10, 20, 1);
        assertEquals(20, portfolio.getShares("GOLD"));
        // Stock names ignore case, and the average pools both lots: (10 × 10 + 10 × 20) / 20 = 15.
        assertEquals(15.0, portfolio.getAvgBuyPrice("Gold"), 1e-9);

        // Selling 5 at 30 against a cost of 15 returns 75; realised profit is 75 less the fee of
        // 1, so 74, and the average stays at 15.
        assertEquals(75.0, portfolio.sellShares("Gold", 5, 30, 1), 1e-9);
        assertEquals(15.0, portfolio.getAvgBuyPrice("Gold"), 1e-9);
        assertEquals(74.0, portfolio.getRealizedProfit(), 1e-9);
        assertEquals(74.0, portfolio.getHistory().get(0).getProfit(), 1e-9);

        portfolio.buyShares("Gold", 15, 5, 0);
        // 15 shares are left at 15 and 15 new ones cost 5: (225 + 75) / 30 = 10.
        assertEquals(10.0, portfolio.getAvgBuyPrice("Gold"), 1e-9);
        portfolio.sellShares("Gold", 30, 8, 0);
        assertFalse(portfolio.hasShares("Gold"));
        // Selling all 30 at 8 loses 30 × 2 = 60. Fees total 1 + 1 + 1 = 3, and with no holding
        // left the cost basis is 0.
        assertEquals(74.0 - 60.0, portfolio.getRealizedProfit(), 1e-9);
        assertEquals(3.0, portfolio.getTotalFeesPaid(), 1e-9);
        assertEquals(0.0, portfolio.getCostBasis(), 1e-9);
    }

    /** An economy that takes and gives nothing. */
    private static final class RefusingEconomy extends StandInEconomy {
        @Override
        public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
            return new EconomyResponse(false, "Bank closed");
        }

        @Override
        public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            return new EconomyResponse(false, "Bank closed");
        }
    }

    @Test
    void failedPaymentsMoveNoShares() throws Exception {
        start();
        // A real buy first gives Steve 2 shares and one history entry to check against.
        run("eco Steve 1000", "Steve /invest buy DiamondCorp 2");
        RefusingEconomy refusing = new RefusingEconomy();
        Player steve = player("Steve");
        // A balance of 1000 means the failures below come from withdrawPlayer and depositPlayer,
        // not from a shortage of money.
        refusing.setBalance(steve.getUniqueId(), 1000);
        host.server().getServicesManager().register(Economy.class, refusing);
        // setup runs again so the plugin looks up the newly registered economy.
        assertTrue(plugin().getVaultHook().setup());

        TradeService.Result sale = plugin().getTradeService().sell(steve, stock("DiamondCorp"), 1);
        assertFalse(sale.success());
        assertEquals("Payout failed: Bank closed — your shares were not sold.", sale.message());
        // A refused payout leaves the 2 shares in place.
        assertEquals(2, portfolio("Steve").getShares("DiamondCorp"));

        TradeService.Result buy = plugin().getTradeService().buy(steve, stock("DiamondCorp"), 1);
        assertFalse(buy.success());
        assertEquals("Payment failed: Bank closed", buy.message());
        assertEquals(2, portfolio("Steve").getShares("DiamondCorp"));
        // A refused payment adds no shares and no history entry.
        assertEquals(1, portfolio("Steve").getHistory().size());
    }

    @Test
    void transactionsRoundTripAndLegacyLinesLoad() throws Exception {
        Transaction sale = new Transaction(Transaction.Type.SELL, "Gold", 3, 12.345, -1.5, 1_700_000_000_000L);
        Map<String, Object> map = sale.toMap();
        // toMap rounds the price to two decimals, 12.345 to 12.35, while the profit of -1.5 and
        // the time come back exact.
        assertEquals(12.35, map.get("price"));
        Transaction back = Transaction.fromMap(map);
        assertEquals(Transaction.Type.SELL, back.getType());
        assertEquals("Gold", back.getStock());
        assertEquals(3, back.getAmount());
        assertEquals(-1.5, back.getProfit());
        assertEquals(1_700_000_000_000L, back.getTime());
        assertNull(Transaction.fromMap(Map.of("type", "BOGUS")));
        // An unknown type and a bare LEGACY map both give null, while a map made by legacy()
        // round-trips to its text.
        assertNull(Transaction.fromMap(Map.of("type", "LEGACY")));
        assertEquals("§7old", Transaction.fromMap(Transaction.legacy("§7old").toMap()).display());

        start();
        Player steve = player("Steve");
        YamlConfiguration data = new YamlConfiguration();
        data.set("name", "Steve");
        data.set("transactions", List.of(sale.toMap()));
        data.set("history", List.of("Bought 5 Gold", "Sold 2 Gold"));
        // A hand-written file holding the newer transactions list and the older history strings.
        data.save(file("portfolios/" + steve.getUniqueId() + ".yml"));
        run("Steve /invest history");
        List<Transaction> history = portfolio("Steve").getHistory();
        // Loading merges both, the sale first and then the two old lines, so index 2 is LEGACY;
        // the old lines print with a leading space, in order.
        assertEquals(3, history.size());
        assertEquals(Transaction.Type.LEGACY, history.get(2).getType());
        assertTrue(said("Steve").contains("SOLD 3x Gold at $12.35/share"));
        assertTrue(said("Steve").contains(" Bought 5 Gold\n Sold 2 Gold"));
    }
}
