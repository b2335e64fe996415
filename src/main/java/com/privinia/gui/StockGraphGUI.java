/*
 * Shows one stock to one player as a 54-slot screen: the top five rows chart the sampled price
 * history as coloured panes, and the bottom row holds back, buy, info, sell and refresh buttons.
 * Each refresh clears the inventory and rebuilds the chart, then the controls, from current
 * prices, the viewer's portfolio and balance, and the fee setting. The costs and payouts shown are
 * computed from the current price and the transaction fee.
 */
package com.privinia.gui;

import com.privinia.InvestPlugin;
import com.privinia.market.MarketSettings;
import com.privinia.market.Stock;
import com.privinia.player.PlayerPortfolio;
import com.privinia.util.MessageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** Per-stock chart view with quick trading buttons. */
public class StockGraphGUI implements InventoryHolder {

    /**
     * All nine bottom-row slots, 45 to 53, are assigned, so the chart owns slots 0 to 44.
     */
    static final int SLOT_BACK = 45;
    static final int SLOT_BUY_1 = 46;
    static final int SLOT_BUY_10 = 47;
    static final int SLOT_BUY_MAX = 48;
    static final int SLOT_INFO = 49;
    static final int SLOT_SELL_1 = 50;
    static final int SLOT_SELL_10 = 51;
    static final int SLOT_SELL_ALL = 52;
    static final int SLOT_REFRESH = 53;

    /**
     * Chart grid: one column per sampled price and five rows of price levels, with the top row
     * highest.
     */
    private static final int COLUMNS = 9;
    private static final int ROWS = 5;

    private final InvestPlugin plugin;
    private final Inventory inventory;
    private final Stock stock;
    private final Player viewer;

    public StockGraphGUI(InvestPlugin plugin, Stock stock, Player viewer) {
        this.plugin = plugin;
        this.stock = stock;
        this.viewer = viewer;
        // Registers this object as holder so the inventory leads back to this GUI and its stock.
        this.inventory = Bukkit.createInventory(this, 54,
                MessageUtil.c("\u00a78\u2726 \u00a76" + stock.getName() + " \u00a78\u2726"));
        refresh();
    }

    public void refresh() {
        inventory.clear();
        buildGraph();
        buildControls();
    }

    private void buildGraph() {
        MarketSettings settings = plugin.getMarketManager().getSettings();
        List<Double> full = stock.getPriceHistory();
        // History is sampled down to the column count; an empty sample leaves the chart area blank
        // while the controls are still built.
        List<Double> sampled = stock.getSampledHistory(COLUMNS);
        if (sampled.isEmpty()) return;

        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (double v : sampled) {
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        // A flat chart would divide by zero below, so the range is widened by 5% each way: 100
        // becomes 95 to 105; a price of 0 stays flat and gets a span of 1.
        if (max - min < 1e-9) {
            min *= 0.95;
            max *= 1.05;
            if (max - min < 1e-9) max = min + 1.0;
        }

        // Background.
        ItemStack background = GuiItems.item(Material.BLACK_STAINED_GLASS_PANE, "\u00a78\u00b7");
        for (int i = 0; i < 45; i++) inventory.setItem(i, background);

        // Right-aligns a short history so the newest price sits in the last column: 5 samples give
        // offset 4 and columns 4 to 8.
        int offset = COLUMNS - sampled.size();
        double previous = Double.NaN;
        for (int col = 0; col < sampled.size(); col++) {
            double price = sampled.get(col);
            // Scales the price into 0 to 4 and flips it so higher prices sit on higher rows: with
            // min 10 and max 20, 15 maps to 2 and row 2, and 20 to row 0.
            int row = ROWS - 1 - (int) Math.round((price - min) / (max - min) * (ROWS - 1));
            Material pane = Material.WHITE_STAINED_GLASS_PANE;
            String trend = "\u00a77\u2501";
            // The first column has no predecessor and keeps the neutral pane; an unchanged price
            // also stays neutral.
            if (!Double.isNaN(previous)) {
                if (price > previous) {
                    pane = Material.LIME_STAINED_GLASS_PANE;
                    // The change is passed as the ratio (price - previous) / previous, for example
                    // 0.1 for a move from 10 to 11.
                    trend = "\u00a7a\u25b2 " + MessageUtil.formatPercent((price - previous) / previous);
                } else if (price < previous) {
                    pane = Material.RED_STAINED_GLASS_PANE;
                    trend = "\u00a7c\u25bc " + MessageUtil.formatPercent((price - previous) / previous);
                }
            }
            previous = price;

            // Map the sampled column back onto the full history to estimate its age.
            int fullIndex = (int) Math.round((double) (col + 1) * full.size() / sampled.size()) - 1;
            fullIndex = Math.max(0, Math.min(full.size() - 1, fullIndex));
            // Each entry before the last is one update interval older, so index 9 of 90 at 60 s is
            // 80 × 60 = 4800 s ago, and the newest entry shows as now.
            long secondsAgo = (long) (full.size() - 1 - fullIndex) * settings.updateIntervalSeconds();
            String when = secondsAgo <= 0 ? "now" : MessageUtil.formatDuration(secondsAgo) + " ago";

            List<String> lore = new ArrayList<>();
            lore.add("\u00a77" + when);
            lore.add(trend);
            ItemStack pillar = GuiItems.item(pane, "\u00a7e" + MessageUtil.formatMoney(price), lore);
            inventory.setItem(row * COLUMNS + col + offset, pillar);
        }
    }

    private void buildControls() {
        MarketSettings settings = plugin.getMarketManager().getSettings();
        PlayerPortfolio portfolio = plugin.getPortfolioManager().getPortfolio(viewer.getUniqueId());
        int owned = portfolio.getShares(stock.getName());
        double price = stock.getPrice();
        // Formatted once with a fixed locale so the decimal point does not vary: a fee of 0.025
        // shows as 2.5%.
        String feePct = String.format(Locale.US, "%.1f%%", settings.transactionFee() * 100);

        // Info item.
        List<String> info = new ArrayList<>();
        info.add("\u00a77" + stock.getDescription());
        info.add("");
        info.add("\u00a76Price: \u00a7f" + MessageUtil.formatMoney(price) + " "
                + MessageUtil.priceChangeArrow(stock.getPriceChange()) + " "
                + MessageUtil.formatPercent(stock.getPriceChangePercent()));
        info.add("\u00a76" + MessageUtil.formatDuration(settings.historyWindowSeconds()) + " change: "
                + MessageUtil.formatPercent(stock.getHistoryChangePercent()));
        info.add("\u00a76High/Low: \u00a7f" + MessageUtil.formatMoney(stock.getHistoryHigh())
                + " \u00a77/ \u00a7f" + MessageUtil.formatMoney(stock.getHistoryLow()));
        info.add("\u00a76Risk: " + MessageUtil.riskLabel(stock.getVolatility()));
        if (stock.getDividendYield() > 0) {
            info.add("\u00a76Dividend: \u00a7b" + MessageUtil.formatMoney(stock.getDividendPerShare()) + "\u00a77/share");
        }
        info.add("");
        if (owned > 0) {
            double avg = portfolio.getAvgBuyPrice(stock.getName());
            // Unrealised gain is (price - average buy price) times shares held.
            double unrealized = (price - avg) * owned;
            info.add("\u00a76Your shares: \u00a7f" + owned + " \u00a77(avg " + MessageUtil.formatMoney(avg) + ")");
            info.add("\u00a76Value: \u00a7f" + MessageUtil.formatMoney(price * owned)
                    + " \u00a77(" + MessageUtil.formatSigned(unrealized) + "\u00a77)");
        } else {
            info.add("\u00a77You own no shares.");
        }
        info.add("\u00a77Next update in \u00a7f"
                + MessageUtil.formatDuration(plugin.getMarketManager().secondsUntilNextTick()));
        inventory.setItem(SLOT_INFO, GuiItems.item(GuiItems.iconOf(stock), "\u00a7b\u00a7l" + stock.getName(), info));

        // Buy buttons.
        int maxAffordable = plugin.getTradeService().maxBuyable(viewer, stock);
        inventory.setItem(SLOT_BUY_1, buyButton(1, price, feePct));
        inventory.setItem(SLOT_BUY_10, buyButton(10, price, feePct));
        List<String> buyMaxLore = new ArrayList<>();
        buyMaxLore.add("\u00a77You can afford \u00a7f" + maxAffordable + " \u00a77share" + (maxAffordable == 1 ? "" : "s"));
        if (maxAffordable > 0) {
            // The fee is added on top: 10 shares at 12 with a 2% fee cost 122.40.
            buyMaxLore.add("\u00a77Cost: \u00a7f" + MessageUtil.formatMoney(price * maxAffordable * (1 + settings.transactionFee()))
                    + " \u00a77(incl. fee)");
        }
        buyMaxLore.add("\u00a77Balance: \u00a7f" + MessageUtil.formatMoney(plugin.getVaultHook().getBalance(viewer)));
        inventory.setItem(SLOT_BUY_MAX, GuiItems.item(maxAffordable > 0 ? Material.EMERALD : Material.GRAY_STAINED_GLASS_PANE,
                "\u00a7a\u00a7lBuy Max \u00a77(" + maxAffordable + ")", buyMaxLore, Math.max(1, Math.min(64, maxAffordable))));

        // Sell buttons.
        inventory.setItem(SLOT_SELL_1, sellButton(1, owned, price, feePct));
        inventory.setItem(SLOT_SELL_10, sellButton(10, owned, price, feePct));
        List<String> sellAllLore = new ArrayList<>();
        sellAllLore.add("\u00a77You own \u00a7f" + owned + " \u00a77share" + (owned == 1 ? "" : "s"));
        if (owned > 0) {
            double avg = portfolio.getAvgBuyPrice(stock.getName());
            double payout = price * owned;
            // The payout is reduced by the fee, and the P/L line subtracts that fee from the gain:
            // price 12, average 10, 5 shares and a 2% fee give a payout of 58.80 and P/L 10 - 1.20
            // = 8.80.
            sellAllLore.add("\u00a77Payout: \u00a7f" + MessageUtil.formatMoney(payout * (1 - settings.transactionFee()))
                    + " \u00a77(after " + feePct + " fee)");
            sellAllLore.add("\u00a77P/L: " + MessageUtil.formatSigned((price - avg) * owned - payout * settings.transactionFee()));
        }
        // A grey pane replaces the gold ingot when nothing is owned; the stack size shows the
        // shares held, from 1 to 64.
        inventory.setItem(SLOT_SELL_ALL, GuiItems.item(owned > 0 ? Material.GOLD_INGOT : Material.GRAY_STAINED_GLASS_PANE,
                "\u00a7c\u00a7lSell All \u00a77(" + owned + ")", sellAllLore, Math.max(1, Math.min(64, owned))));

        // Navigation.
        inventory.setItem(SLOT_BACK, GuiItems.item(Material.ARROW, "\u00a7e\u00ab Back to Market",
                List.of("\u00a77Open the market overview")));
        inventory.setItem(SLOT_REFRESH, GuiItems.item(Material.CLOCK, "\u00a7fRefresh",
                List.of("\u00a77Reload prices and your position")));
    }

    private ItemStack buyButton(int amount, double price, String feePct) {
        // The fee is applied on top of the gross price, the same way as in the Buy Max cost.
        double cost = price * amount * (1 + plugin.getMarketManager().getSettings().transactionFee());
        List<String> lore = new ArrayList<>();
        lore.add("\u00a77Cost: \u00a7f" + MessageUtil.formatMoney(cost) + " \u00a77(incl. " + feePct + " fee)");
        lore.add("\u00a77Click to buy");
        return GuiItems.item(Material.EMERALD, "\u00a7a\u00a7lBuy " + amount, lore, amount);
    }

    private ItemStack sellButton(int amount, int owned, double price, String feePct) {
        MarketSettings settings = plugin.getMarketManager().getSettings();
        // The button is available only when the viewer holds at least its amount; otherwise the
        // lore states the shortfall and the second line is blank.
        boolean available = owned >= amount;
        double payout = price * amount * (1 - settings.transactionFee());
        List<String> lore = new ArrayList<>();
        lore.add(available
                ? "\u00a77Payout: \u00a7f" + MessageUtil.formatMoney(payout) + " \u00a77(after " + feePct + " fee)"
                : "\u00a7cYou need " + amount + " shares (own " + owned + ")");
        lore.add(available ? "\u00a77Click to sell" : "");
        // The stack size equals the button amount whether or not the button is available.
        return GuiItems.item(available ? Material.GOLD_INGOT : Material.GRAY_STAINED_GLASS_PANE,
                "\u00a7c\u00a7lSell " + amount, lore, amount);
    }

    public void open() {
        viewer.openInventory(inventory);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public Stock getStock() {
        return stock;
    }

    public Player getViewer() {
        return viewer;
    }
}
