/*
 * Shows one player a 54-slot market screen: the top five rows list up to 45 stocks for the current
 * page, and the bottom row holds paging, portfolio, leaderboard, status, sort and close buttons.
 * Each refresh rereads the stocks, the viewer's portfolio, balance and rank, sorts by the chosen
 * mode, clamps the page and rebuilds every slot. The paging and sort methods change the page and
 * sort fields and then refresh, and stockAt maps a clicked upper slot back to the stock drawn
 * there through pageStocks.
 */
package com.privinia.gui;

import com.privinia.InvestPlugin;
import com.privinia.market.MarketSettings;
import com.privinia.market.Stock;
import com.privinia.player.Leaderboard;
import com.privinia.player.PlayerPortfolio;
import com.privinia.util.MessageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** Paginated stock market overview: holdings, status, leaderboard and global controls. */
public class MarketGUI implements InventoryHolder {

    /**
     * Order matters: cycleSort steps through these by ordinal and wraps, so NAME, CHANGE, OWNED,
     * then NAME again.
     */
    public enum Sort { NAME, CHANGE, OWNED }

    /**
     * Stocks fill slots 0 to 44, one per slot of the five upper rows; the slot constants below all
     * sit in the sixth row, 45 to 53.
     */
    static final int PAGE_SIZE = 45;
    static final int SLOT_PREV = 45;
    static final int SLOT_PORTFOLIO = 46;
    static final int SLOT_TOP = 47;
    static final int SLOT_STATUS = 49;
    static final int SLOT_SORT = 51;
    static final int SLOT_CLOSE = 52;
    static final int SLOT_NEXT = 53;

    private final InvestPlugin plugin;
    private final Player viewer;
    private final Inventory inventory;
    /**
     * Stocks in the order they were drawn on the current page; list index equals slot, which
     * stockAt relies on.
     */
    private final List<Stock> pageStocks = new ArrayList<>();
    private int page;
    private Sort sort = Sort.NAME;

    public MarketGUI(InvestPlugin plugin, Player viewer) {
        this.plugin = plugin;
        this.viewer = viewer;
        // Registers this object as holder, so the inventory's holder leads back to this GUI and
        // its state.
        this.inventory = Bukkit.createInventory(this, 54,
                MessageUtil.c("\u00a78\u2726 \u00a76\u00a7lStock Market \u00a78\u2726"));
        refresh();
    }

    /** Rebuilds the whole inventory from the latest market state. */
    public void refresh() {
        inventory.clear();
        // Cleared together with the inventory so stockAt never returns a stock left over from an
        // earlier page or sort.
        pageStocks.clear();

        List<Stock> stocks = sortedStocks();
        // Ceiling division with at least one page: 46 stocks give (46 + 44) / 45 = 2 pages, and an
        // empty market still gives 1.
        int totalPages = Math.max(1, (stocks.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // Clamps a page that nextPage pushed too far or that no longer exists after stocks were
        // removed; with 2 pages, a page of 5 becomes 1.
        page = Math.max(0, Math.min(page, totalPages - 1));

        PlayerPortfolio portfolio = plugin.getPortfolioManager().getPortfolio(viewer.getUniqueId());

        int start = page * PAGE_SIZE;
        int end = Math.min(stocks.size(), start + PAGE_SIZE);
        for (int i = start; i < end; i++) {
            Stock stock = stocks.get(i);
            pageStocks.add(stock);
            inventory.setItem(i - start, stockItem(stock, portfolio));
        }

        // Bottom row.
        ItemStack filler = GuiItems.item(Material.GRAY_STAINED_GLASS_PANE, " ");
        // The whole bottom row gets filler first; the buttons below overwrite their slots, and
        // slots 48 and 50 stay as filler.
        for (int i = PAGE_SIZE; i < 54; i++) inventory.setItem(i, filler);

        if (page > 0) {
            // Because page is zero-based, page itself is the one-based number of the previous
            // page, and page + 2 below is that of the next page.
            inventory.setItem(SLOT_PREV, GuiItems.item(Material.ARROW, "\u00a7e\u00ab Previous Page",
                    List.of("\u00a77Page " + page + " of " + totalPages)));
        }
        if (page < totalPages - 1) {
            inventory.setItem(SLOT_NEXT, GuiItems.item(Material.ARROW, "\u00a7eNext Page \u00bb",
                    List.of("\u00a77Page " + (page + 2) + " of " + totalPages)));
        }
        inventory.setItem(SLOT_PORTFOLIO, portfolioItem(portfolio));
        inventory.setItem(SLOT_TOP, leaderboardItem());
        inventory.setItem(SLOT_STATUS, statusItem());
        inventory.setItem(SLOT_SORT, GuiItems.item(Material.NAME_TAG,
                "\u00a7fSort: \u00a7e" + sortLabel(),
                List.of("\u00a77Click to cycle: Name \u2192 Change \u2192 Owned")));
        inventory.setItem(SLOT_CLOSE, GuiItems.item(Material.BARRIER, "\u00a7cClose"));
    }

    /**
     * Copies the manager's list before sorting so its order is left untouched; NAME keeps that
     * list's order as returned.
     */
    private List<Stock> sortedStocks() {
        List<Stock> stocks = new ArrayList<>(plugin.getMarketManager().getStocksSorted());
        if (sort == Sort.CHANGE) {
            stocks.sort((a, b) -> Double.compare(b.getPriceChangePercent(), a.getPriceChangePercent()));
        } else if (sort == Sort.OWNED) {
            PlayerPortfolio portfolio = plugin.getPortfolioManager().getPortfolio(viewer.getUniqueId());
            // Holding value per stock key, price times shares held, computed once so the
            // comparator only does lookups; the largest holding sorts first.
            Map<String, Double> holdingValue = new HashMap<>();
            for (Stock s : stocks) {
                holdingValue.put(s.getKey(), s.getPrice() * portfolio.getShares(s.getName()));
            }
            stocks.sort((a, b) -> Double.compare(holdingValue.get(b.getKey()), holdingValue.get(a.getKey())));
        }
        return stocks;
    }

    private String sortLabel() {
        return switch (sort) {
            case CHANGE -> "Change";
            case OWNED -> "Owned";
            default -> "Name";
        };
    }

    /**
     * Builds one stock tile: description, price with its change, history-window change with a
     * 12-point sparkline, risk, dividend if any, and the viewer's position when shares are held.
     */
    private ItemStack stockItem(Stock stock, PlayerPortfolio portfolio) {
        MarketSettings settings = plugin.getMarketManager().getSettings();
        int owned = portfolio.getShares(stock.getName());
        double price = stock.getPrice();

        List<String> lore = new ArrayList<>();
        lore.add("\u00a77" + stock.getDescription());
        lore.add("");
        lore.add("\u00a76Price: \u00a7f" + MessageUtil.formatMoney(price) + " "
                + MessageUtil.priceChangeArrow(stock.getPriceChange()) + " "
                + MessageUtil.formatPercent(stock.getPriceChangePercent()));
        lore.add("\u00a76" + MessageUtil.formatDuration(settings.historyWindowSeconds()) + ": "
                + MessageUtil.formatPercent(stock.getHistoryChangePercent())
                + " \u00a78" + MessageUtil.sparkline(stock.getSampledHistory(12)));
        lore.add("\u00a76Risk: " + MessageUtil.riskLabel(stock.getVolatility()));
        if (stock.getDividendYield() > 0) {
            lore.add("\u00a76Dividend: \u00a7b" + MessageUtil.formatMoney(stock.getDividendPerShare()) + "\u00a77/share");
        }
        if (owned > 0) {
            double avg = portfolio.getAvgBuyPrice(stock.getName());
            lore.add("");
            // Gain or loss is (price - average buy price) times shares: 10 shares bought at 8 and
            // now priced at 10 show +20.
            lore.add("\u00a76Owned: \u00a7f" + owned + " \u00a77worth \u00a7f"
                    + MessageUtil.formatMoney(price * owned) + " \u00a77("
                    + MessageUtil.formatSigned((price - avg) * owned) + "\u00a77)");
        }
        lore.add("");
        lore.add("\u00a7aLeft-click \u00a77\u00bb View chart & trade");
        lore.add("\u00a7aRight-click \u00a77\u00bb Quick buy 1");
        lore.add("\u00a7cShift+Right \u00a77\u00bb Quick sell 1");

        // The name colour follows the sign of the last price change, with a third colour when it
        // is unchanged.
        String color = stock.getPriceChange() > 0 ? "\u00a7a" : stock.getPriceChange() < 0 ? "\u00a7c" : "\u00a7e";
        // Stack size mirrors shares owned, kept between 1 and 64, so an unowned stock still shows
        // one item.
        return GuiItems.item(GuiItems.iconOf(stock),
                color + "\u00a7l" + stock.getName(), lore, Math.max(1, Math.min(64, owned)));
    }

    private ItemStack portfolioItem(PlayerPortfolio portfolio) {
        Map<String, Double> prices = new HashMap<>();
        for (Stock s : plugin.getMarketManager().getAllStocks()) {
            prices.put(s.getKey(), s.getPrice());
        }
        double value = portfolio.getValue(prices);
        // Unrealised profit is the current holdings value minus what the shares cost.
        double unrealized = value - portfolio.getCostBasis();
        List<String> lore = new ArrayList<>();
        lore.add("\u00a76Holdings value: \u00a7f" + MessageUtil.formatMoney(value));
        lore.add("\u00a76Unrealised P/L: " + MessageUtil.formatSigned(unrealized));
        lore.add("\u00a76Realised P/L: " + MessageUtil.formatSigned(portfolio.getRealizedProfit()));
        lore.add("\u00a76Dividends earned: \u00a7b" + MessageUtil.formatMoney(portfolio.getTotalDividends()));
        lore.add("\u00a76Cash: \u00a7f" + MessageUtil.formatMoney(plugin.getVaultHook().getBalance(viewer)));
        int rank = plugin.getLeaderboard().getRank(viewer.getUniqueId());
        // A rank of zero or less is treated as unranked and the rank line is left out.
        if (rank > 0) {
            lore.add("\u00a76Rank: \u00a7f#" + rank + " \u00a77of " + plugin.getLeaderboard().getInvestorCount());
        }
        lore.add("");
        lore.add("\u00a77Click to open \u00a7e/invest portfolio");
        return GuiItems.item(Material.BOOK, "\u00a7b\u00a7lMy Portfolio", lore);
    }

    private ItemStack leaderboardItem() {
        List<String> lore = new ArrayList<>();
        List<Leaderboard.Entry> entries = plugin.getLeaderboard().getEntries();
        if (entries.isEmpty()) {
            lore.add("\u00a77No investors ranked yet.");
        } else {
            // One-based position counter that also ends the loop after five entries; the first
            // three positions get their own colours.
            int shown = 1;
            for (Leaderboard.Entry entry : entries) {
                if (shown > 5) break;
                String color = shown == 1 ? "\u00a76" : shown == 2 ? "\u00a7f"
                        : shown == 3 ? "\u00a7c" : "\u00a77";
                lore.add(color + "#" + shown + " \u00a7e" + entry.name()
                        + " \u00a77\u2014 \u00a7f" + MessageUtil.formatMoney(entry.value()));
                shown++;
            }
        }
        lore.add("");
        lore.add("\u00a77Click to open \u00a7e/invest top");
        return GuiItems.item(Material.GOLD_BLOCK, "\u00a76\u00a7lTop Investors", lore);
    }

    private ItemStack statusItem() {
        MarketSettings settings = plugin.getMarketManager().getSettings();
        List<String> lore = new ArrayList<>();
        lore.add("\u00a76Stocks listed: \u00a7f" + plugin.getMarketManager().getAllStocks().size());
        lore.add("\u00a76Next update: \u00a7f" + MessageUtil.formatDuration(plugin.getMarketManager().secondsUntilNextTick()));
        lore.add("\u00a76Update interval: \u00a7f" + MessageUtil.formatDuration(settings.updateIntervalSeconds()));
        lore.add("\u00a76Trading fee: \u00a7f" + String.format(Locale.US, "%.1f%%", settings.transactionFee() * 100));
        if (plugin.getMarketManager().getVolatilityBoostTicks() > 0) {
            lore.add("\u00a7e\u26a1 Volatility spike active \u00a77("
                    + plugin.getMarketManager().getVolatilityBoostTicks() + " updates left)");
        }
        if (settings.dividendsEnabled()) {
            int intervalTicks = settings.dividendIntervalTicks();
            // Ticks left until the next multiple of the dividend interval: with an interval of 6
            // and a tick count of 14, 14 % 6 = 2, so 4 ticks remain; on an exact multiple a full
            // interval remains.
            int remaining = intervalTicks - plugin.getMarketManager().getTickCount() % intervalTicks;
            lore.add("\u00a76Next dividend: \u00a7b"
                    + MessageUtil.formatDuration((long) (remaining - 1) * settings.updateIntervalSeconds()
                    + plugin.getMarketManager().secondsUntilNextTick()));
        }
        lore.add("");
        lore.add("\u00a77Click to refresh");
        return GuiItems.item(Material.CLOCK, "\u00a7f\u00a7lMarket Status", lore);
    }

    /** Returns the stock displayed in the given slot of the current page, if any. */
    public Stock stockAt(int slot) {
        // Slots past this page's stocks, including the whole bottom row, return null.
        if (slot < 0 || slot >= pageStocks.size()) return null;
        return pageStocks.get(slot);
    }

    public void nextPage() {
        // No upper bound check here; refresh clamps the page to the last one.
        page++;
        refresh();
    }

    public void previousPage() {
        page = Math.max(0, page - 1);
        refresh();
    }

    public void cycleSort() {
        // Wraps to the first mode after the last, and goes back to page 0 because positions change
        // under the new order.
        sort = Sort.values()[(sort.ordinal() + 1) % Sort.values().length];
        page = 0;
        refresh();
    }

    public void open() {
        viewer.openInventory(inventory);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public Player getViewer() {
        return viewer;
    }
}
