/*
 * Handles every inventory click and drag for the market overview and single-stock screens, which
 * are recognised by their holder type. Any click or drag in them is cancelled. A click in the top
 * inventory is then dispatched by slot: it may run a buy or sell through TradeService, change the
 * MarketGUI page or sort, or run an invest subcommand. Each trade result is reported to the player
 * as success or error, and the screen is refreshed after it.
 */
package com.privinia.gui;

import com.privinia.InvestPlugin;
import com.privinia.economy.TradeService;
import com.privinia.market.Stock;
import com.privinia.util.MessageUtil;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.InventoryHolder;

/**
 * Routes inventory clicks in the plugin's custom GUIs to their handlers.
 *
 * <p>Identification is done via each inventory's {@link InventoryHolder}
 * rather than its title string.
 */
public class GUIListener implements Listener {

    private final InvestPlugin plugin;

    public GUIListener(InvestPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        InventoryHolder holder = event.getInventory().getHolder();
        // Drags are a separate event from clicks and could drop items across several slots, so
        // they are cancelled as well.
        if (holder instanceof MarketGUI || holder instanceof StockGraphGUI) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        InventoryHolder holder = event.getInventory().getHolder();
        if (!(holder instanceof MarketGUI) && !(holder instanceof StockGraphGUI)) {
            return;
        }
        // Custom GUI: always deny taking items out, on every click surface.
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        int slot = event.getRawSlot();
        // Raw slots number the top inventory from 0 to size minus 1 and then continue into the
        // player inventory, and clicks outside the window are negative; in a 54-slot GUI, raw slot
        // 54 is the player's first slot.
        if (slot < 0 || slot >= event.getInventory().getSize()) {
            return; // click landed in the player's own inventory
        }

        if (holder instanceof MarketGUI marketGUI) {
            handleMarketClick(player, marketGUI, slot, event.isRightClick(), event.isShiftClick());
        } else {
            handleGraphClick(player, (StockGraphGUI) holder, slot);
        }
    }

    // ──────────────────────────────────────────────────────────────────────
    //  Market overview
    // ──────────────────────────────────────────────────────────────────────

    private void handleMarketClick(Player player, MarketGUI gui, int slot,
                                   boolean rightClick, boolean shiftClick) {
        // Slots below PAGE_SIZE hold stock tiles; anything at or above it belongs to the bottom
        // bar.
        if (slot < MarketGUI.PAGE_SIZE) {
            // Stock area
            Stock stock = gui.stockAt(slot);
            if (stock == null) return; // clicked an empty slot
            // Shift plus right-click also counts as a right-click, so the combined case must be
            // tested first: shift-right sells one share and a plain right-click buys one.
            if (rightClick && shiftClick) {
                report(player, plugin.getTradeService().sell(player, stock, 1));
                gui.refresh();
            } else if (rightClick) {
                report(player, plugin.getTradeService().buy(player, stock, 1));
                gui.refresh();
            } else {
                // Left-click (or middle) opens the full graph/trade screen.
                new StockGraphGUI(plugin, stock, player).open();
            }
            return;
        }

        // Bottom bar
        switch (slot) {
            case MarketGUI.SLOT_PREV -> gui.previousPage();
            case MarketGUI.SLOT_NEXT -> gui.nextPage();
            case MarketGUI.SLOT_SORT -> gui.cycleSort();
            case MarketGUI.SLOT_STATUS -> gui.refresh();
            // Closes the GUI, then has the player run the subcommand as if they had typed it.
            case MarketGUI.SLOT_PORTFOLIO -> { player.closeInventory(); player.performCommand("invest portfolio"); }
            case MarketGUI.SLOT_TOP -> { player.closeInventory(); player.performCommand("invest top"); }
            case MarketGUI.SLOT_CLOSE -> player.closeInventory();
            default -> { /* filler/info slot — ignore */ }
        }
    }

    // ──────────────────────────────────────────────────────────────────────
    //  Single-stock graph / trade
    // ──────────────────────────────────────────────────────────────────────

    private void handleGraphClick(Player player, StockGraphGUI gui, int slot) {
        Stock stock = gui.getStock();
        TradeService trade = plugin.getTradeService();

        switch (slot) {
            case StockGraphGUI.SLOT_BUY_1 -> {
                report(player, trade.buy(player, stock, 1));
                gui.refresh();
            }
            case StockGraphGUI.SLOT_BUY_10 -> {
                report(player, trade.buy(player, stock, 10));
                gui.refresh();
            }
            case StockGraphGUI.SLOT_BUY_MAX -> {
                // When the player can afford nothing, buy is not called and an error is shown
                // instead; the screen refreshes in both cases.
                int max = trade.maxBuyable(player, stock);
                if (max <= 0) {
                    MessageUtil.sendError(player,
                            "You can't afford any more shares of " + stock.getName() + " right now.");
                } else {
                    report(player, trade.buy(player, stock, max));
                }
                gui.refresh();
            }
            case StockGraphGUI.SLOT_SELL_1 -> {
                report(player, trade.sell(player, stock, 1));
                gui.refresh();
            }
            case StockGraphGUI.SLOT_SELL_10 -> {
                report(player, trade.sell(player, stock, 10));
                gui.refresh();
            }
            case StockGraphGUI.SLOT_SELL_ALL -> {
                // Sell-all sells exactly the shares currently held according to the portfolio, and
                // holding zero shows an error without calling sell.
                int owned = plugin.getPortfolioManager().getPortfolio(player.getUniqueId())
                        .getShares(stock.getName());
                if (owned <= 0) {
                    MessageUtil.sendError(player, "You don't own any shares of " + stock.getName() + ".");
                } else {
                    report(player, trade.sell(player, stock, owned));
                }
                gui.refresh();
            }
            case StockGraphGUI.SLOT_REFRESH -> gui.refresh();
            // Back opens a new MarketGUI for the player instead of returning to an earlier
            // instance.
            case StockGraphGUI.SLOT_BACK -> new MarketGUI(plugin, player).open();
            default -> { /* info / filler slot — ignore */ }
        }
    }

    /**
     * Turns a TradeService result into a success or error message using the result's own text.
     */
    private void report(Player player, TradeService.Result result) {
        if (result.success()) {
            MessageUtil.sendSuccess(player, result.message());
        } else {
            MessageUtil.sendError(player, result.message());
        }
    }
}
