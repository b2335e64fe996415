package com.privinia.economy;

import com.privinia.InvestPlugin;
import com.privinia.market.MarketSettings;
import com.privinia.market.Stock;
import com.privinia.player.PlayerPortfolio;
import com.privinia.util.MessageUtil;

import java.util.Locale;

import org.bukkit.entity.Player;

/**
 * Executes buy and sell transactions for stocks.
 *
 * <ul>
 *   <li><b>Fee-inclusive checks:</b> a buyer is only charged if their balance covers the gross cost <em>plus</em>
 *       the configured transaction fee, and a seller receives the gross proceeds <em>minus</em> the fee.</li>
 *   <li><b>Failure safety:</b> on a buy, shares are only credited after a successful withdrawal. On a sell, shares
 *       are only deducted after a successful deposit, so a failed payout never loses stock. Failures report
 *       {@code VaultHook.getLastError()}.</li>
 *   <li><b>Per-stock cap:</b> buying is limited by {@link MarketSettings#maxSharesPerStock()}.</li>
 *   <li><b>Price impact:</b> each trade nudges the stock price by a small fraction so heavy trading visibly moves
 *       the market.</li>
 * </ul>
 */
public class TradeService {

    private final InvestPlugin plugin;

    /**
     * Result of a buy/sell attempt.
     *
     * @param success whether the trade completed
     * @param message a chat-ready message describing the outcome
     * @param amount shares transacted
     * @param gross money exchanged at the fill price, before fees
     * @param fee transaction fee charged
     * @param net money that actually moved (debited for buys, credited for sells)
     * @param profit realized profit/loss for sells ({@code 0} for buys)
     */
    public record Result(boolean success, String message, int amount,
                         double gross, double fee, double net, double profit) {
        static Result fail(String message) {
            return new Result(false, message, 0, 0, 0, 0, 0);
        }
    }

    public TradeService(InvestPlugin plugin) {
        this.plugin = plugin;
    }

    private MarketSettings settings() {
        return plugin.getMarketManager().getSettings();
    }

    /**
     * Returns how many shares a player could buy of a stock right now (the lesser of their affordable amount and their
     * remaining room under the per-stock cap).
     */
    public int maxBuyable(Player player, Stock stock) {
        MarketSettings settings = settings();
        PlayerPortfolio pf = plugin.getPortfolioManager().getPortfolio(player.getUniqueId());
        int room = settings.maxSharesPerStock() - pf.getShares(stock.getName());
        double costEach = stock.getPrice() * (1.0 + settings.transactionFee());
        if (costEach <= 0 || room <= 0) return 0;
        int affordable = (int) Math.floor(plugin.getVaultHook().getBalance(player) / costEach + 1e-9);
        return Math.max(0, Math.min(room, affordable));
    }

    /** Buys {@code amount} shares of a stock for a player, charging the fee against their balance. */
    public Result buy(Player player, Stock stock, int amount) {
        MarketSettings settings = settings();
        if (amount <= 0) return Result.fail("Amount must be greater than 0!");

        PlayerPortfolio pf = plugin.getPortfolioManager().getPortfolio(player.getUniqueId());
        int owned = pf.getShares(stock.getName());
        if (owned + amount > settings.maxSharesPerStock()) {
            return Result.fail("You can hold a maximum of " + settings.maxSharesPerStock()
                    + " shares per stock! (You own " + owned + ")");
        }

        double price = stock.getPrice();
        double gross = price * amount;
        double fee = round(gross * settings.transactionFee());
        double net = round(gross + fee);

        VaultHook vault = plugin.getVaultHook();
        // has() before withdraw() so we never debit an account that can't cover the total.
        if (!vault.has(player, net)) {
            return Result.fail("Insufficient funds! You need " + MessageUtil.formatMoney(net)
                    + " (includes " + feeLabel(settings) + " fee). Balance: "
                    + MessageUtil.formatMoney(vault.getBalance(player)));
        }
        if (!vault.withdraw(player, net)) {
            return Result.fail("Payment failed: " + vault.getLastError());
        }

        pf.buyShares(stock.getName(), amount, price, fee);
        pf.setLastKnownName(player.getName());
        pf.touch();
        plugin.getPortfolioManager().savePortfolio(player.getUniqueId());

        applyImpact(stock, amount, /*buying*/ true);
        plugin.playSound(player, true);

        return new Result(true, "Purchased §f" + amount + "x §e" + stock.getName()
                + " §afor " + MessageUtil.formatMoney(gross)
                + " §7+ §c" + MessageUtil.formatMoney(fee) + " fee §7= §f" + MessageUtil.formatMoney(net),
                amount, gross, fee, net, 0);
    }

    /** Sells {@code amount} shares of a stock for a player and credits the proceeds after fees. */
    public Result sell(Player player, Stock stock, int amount) {
        MarketSettings settings = settings();
        PlayerPortfolio pf = plugin.getPortfolioManager().getPortfolio(player.getUniqueId());
        int owned = pf.getShares(stock.getName());
        if (amount <= 0) return Result.fail("Amount must be greater than 0!");
        if (owned < amount) return Result.fail("You only own " + owned + " shares of " + stock.getName() + "!");

        double price = stock.getPrice();
        double gross = price * amount;
        double fee = round(gross * settings.transactionFee());
        double net = round(gross - fee);

        VaultHook vault = plugin.getVaultHook();
        // Deposit first; only deduct shares once money has been confirmed, so a failure never loses stock.
        if (!vault.deposit(player, net)) {
            return Result.fail("Payout failed: " + vault.getLastError() + " — your shares were not sold.");
        }

        double profit = pf.sellShares(stock.getName(), amount, price, fee);
        pf.setLastKnownName(player.getName());
        pf.touch();
        plugin.getPortfolioManager().savePortfolio(player.getUniqueId());

        applyImpact(stock, amount, /*buying*/ false);
        plugin.playSound(player, profit - fee >= 0);

        return new Result(true, "Sold §f" + amount + "x §e" + stock.getName()
                + " §afor " + MessageUtil.formatMoney(gross)
                + " §7- §c" + MessageUtil.formatMoney(fee) + " fee §7= §f" + MessageUtil.formatMoney(net)
                + " §7| P/L: " + MessageUtil.formatSigned(profit - fee),
                amount, gross, fee, net, profit - fee);
    }

    // ---------------------------------------------------------------- helpers

    /** Nudges the stock price by {@code priceImpact} per share traded, capped at 10%, and marks the market dirty. */
    private void applyImpact(Stock stock, int amount, boolean buying) {
        double impact = settings().priceImpact();
        if (impact <= 0) return;
        double factor = Math.min(0.10, impact * amount);
        stock.nudgePrice(1 + (buying ? factor : -factor), settings());
        plugin.getMarketManager().markDirty();
    }

    /** Formats a fee rate as a percentage with one decimal (e.g. {@code "2.0%"}). */
    private static String feeLabel(MarketSettings settings) {
        return String.format(Locale.US, "%.1f%%", settings.transactionFee() * 100);
    }

    private static double round(double value) {
        return Math.round(value * 100.0) / 100.0;
    }
}
