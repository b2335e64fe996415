/*
 * Handles the /invest command and its tab completion, sending each subcommand to a handler that
 * reads from the market, portfolio, trade and leaderboard services held by the plugin. onCommand
 * runs a fixed chain of checks: console-only shortcuts for top and market come first, then the
 * player-only gate, then the invest.use permission, then an alias switch. Handlers write chat
 * output through MessageUtil, and many lines carry click actions that run further /invest
 * commands, so those clicks come back through onCommand and its checks. Tab completion suggests
 * subcommands, stock names and share amounts, matching the typed prefix without regard to case.
 */
package com.privinia.commands;

import com.privinia.InvestPlugin;
import com.privinia.economy.TradeService;
import com.privinia.gui.MarketGUI;
import com.privinia.gui.StockGraphGUI;
import com.privinia.market.MarketManager;
import com.privinia.market.MarketSettings;
import com.privinia.market.Stock;
import com.privinia.player.Leaderboard;
import com.privinia.player.PlayerPortfolio;
import com.privinia.player.Transaction;
import com.privinia.util.MessageUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The {@code /invest} command tree.
 *
 * <p>Most output lines are clickable (see {@link MessageUtil#clickable}).
 * Console is served a plain-text subset ({@code market} / {@code top}).</p>
 */
public class InvestCommand implements CommandExecutor, TabCompleter {

    /**
     * Gives access to every service this command uses; each service is looked up through it when
     * needed rather than kept in a field here.
     */
    private final InvestPlugin plugin;

    /**
     * Only the full subcommand names are offered at the first tab position; aliases such as "m",
     * "b" or "chart" still work in onCommand but are never suggested.
     */
    private static final List<String> SUBCOMMANDS = List.of(
            "market", "gui", "buy", "sell", "portfolio", "history",
            "info", "graph", "top", "help"
    );

    public InvestCommand(InvestPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Fetched through the plugin on every call, so handlers always read the manager the plugin
     * currently returns.
     */
    private MarketManager market() {
        return plugin.getMarketManager();
    }

    /**
     * The order of checks matters: top and console market are served before the player and
     * permission gates, so console can use them, and top needs no invest.use permission for
     * anyone.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command,
                             @NotNull String label, @NotNull String[] args) {

        if (args.length > 0 && args[0].equalsIgnoreCase("top")) {
            showTop(sender);
            return true;
        }

        // A player typing market falls through to the permission check and the switch; only
        // console is handled here, with a null player so no owned-share counts are shown.
        if (args.length > 0 && (args[0].equalsIgnoreCase("market") || args[0].equalsIgnoreCase("m"))) {
            if (!(sender instanceof Player)) {
                showMarket(sender, null);
                return true;
            }
        }

        if (!(sender instanceof Player player)) {
            MessageUtil.sendError(sender,
                    "Only players can use this command! (Console can use /invest market and /invest top)");
            return true;
        }

        // This permission check covers only the player path; the console shortcuts above never
        // reach it.
        if (!player.hasPermission("invest.use")) {
            MessageUtil.sendError(player, "You don't have permission to use the market.");
            return true;
        }

        if (args.length == 0) {
            sendHelp(player);
            return true;
        }

        // Lowercasing with Locale.ROOT keeps matching independent of the server's default locale;
        // any unknown subcommand shows the help list.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "market", "m", "list" -> showMarket(player, player);
            case "gui", "menu", "shop" -> new MarketGUI(plugin, player).open();
            case "buy", "b" -> handleBuy(player, args);
            case "sell", "s" -> handleSell(player, args);
            case "portfolio", "p", "me" -> showPortfolio(player, args);
            case "history", "h", "log" -> showHistory(player);
            case "info", "i" -> showStockInfo(player, args);
            case "graph", "g", "chart" -> showGraph(player, args);
            default -> sendHelp(player);
        }
        // Always returns true, so Bukkit never prints the usage text from the plugin descriptor;
        // every error is reported through MessageUtil instead.
        return true;
    }

    // ══════════════════════════════════════════════════════════════════
    // HELP
    // ══════════════════════════════════════════════════════════════════

    private void sendHelp(Player player) {
        // Lines for commands that need a stock or amount get a null click target, because running
        // them with no arguments would only produce a usage error.
        MessageUtil.sendHeader(player, "Investment Help");
        line(player, "/invest gui", "Open the market GUI", "invest gui");
        line(player, "/invest market", "View all stocks", "invest market");
        line(player, "/invest buy <stock> <amount|max>", "Buy shares", null);
        line(player, "/invest sell <stock> <amount|all>", "Sell shares", null);
        line(player, "/invest portfolio", "Your holdings & stats", "invest portfolio");
        line(player, "/invest history", "Transaction history", "invest history");
        line(player, "/invest info <stock>", "Stock details", null);
        line(player, "/invest graph <stock>", "Chart & trade GUI", null);
        line(player, "/invest top", "Richest investors", "invest top");
        MessageUtil.sendDivider(player);
    }

    /**
     * The click target is given without the leading slash and one is added here; a null target
     * produces a plain, non-clickable line.
     */
    private void line(Player player, String usage, String description, String clickTarget) {
        String text = "§e" + usage + " §7- " + description;
        if (clickTarget != null) {
            MessageUtil.raw(player, MessageUtil.clickable(text, "/" + clickTarget, "§7Click to run"));
        } else {
            MessageUtil.raw(player, text);
        }
    }

    // ══════════════════════════════════════════════════════════════════
    // MARKET
    // ══════════════════════════════════════════════════════════════════

    private void showMarket(CommandSender sender, Player player) {
        // Output goes to sender, and player is used only to look up owned shares, so it may be
        // null for console while sender is not.
        List<Stock> stocks = market().getStocksSorted();
        MessageUtil.sendHeader(sender, "Stock Market");

        if (stocks.isEmpty()) {
            MessageUtil.raw(sender, "§7 No stocks are listed yet.");
            MessageUtil.sendDivider(sender);
            return;
        }

        PlayerPortfolio portfolio = player == null ? null
                : plugin.getPortfolioManager().getPortfolio(player.getUniqueId());

        for (Stock stock : stocks) {
            String arrow = MessageUtil.priceChangeArrow(stock.getPriceChange());
            String change = MessageUtil.formatPercent(stock.getPriceChangePercent());
            String price = MessageUtil.formatMoney(stock.getPrice());

            String owned = "";
            // The owned tag appears only when hasShares is true, so zero holdings add nothing to
            // the line.
            if (portfolio != null && portfolio.hasShares(stock.getName())) {
                owned = " §8[§7" + portfolio.getShares(stock.getName()) + " owned§8]";
            }

            // The cyan star marks any stock with a positive dividend yield; the full dividend
            // details are shown by the info subcommand.
            String divMark = stock.getDividendYield() > 0 ? " §b✦" : "";
            String line = " " + arrow + " §e" + stock.getName() + " §f" + price + " " + change
                    + divMark + owned;

            String hover = "§7" + stock.getDescription() + "\n"
                    + MessageUtil.riskLabel(stock.getVolatility()) + "\n"
                    + "§7Click for details";
            // Clicking a stock runs the info subcommand for it, which makes the market list a menu
            // of detail pages.
            MessageUtil.raw(sender, MessageUtil.clickable(line, "/invest info " + stock.getName(), hover));
        }

        MessageUtil.sendDivider(sender);
        // The footer counts down to the next market tick, using the seconds value from the market
        // manager formatted as a duration.
        MessageUtil.raw(sender, "§7 Next update in §f"
                + MessageUtil.formatDuration(market().secondsUntilNextTick())
                + " §8| §7Click a stock or use §e/invest gui");
    }

    // ══════════════════════════════════════════════════════════════════
    // TRADING
    // ══════════════════════════════════════════════════════════════════

    private void handleBuy(Player player, String[] args) {
        // Both a stock name and an amount are required; the amount may be a number, or "max" or
        // "all", which are treated the same way.
        if (args.length < 3) {
            MessageUtil.sendError(player, "Usage: /invest buy <stock> <amount|max>");
            return;
        }
        Stock stock = market().getStock(args[1]);
        if (stock == null) {
            MessageUtil.sendError(player, "Stock '" + args[1] + "' not found! Use /invest market");
            return;
        }

        int amount;
        if (args[2].equalsIgnoreCase("max") || args[2].equalsIgnoreCase("all")) {
            // The largest buyable count comes from TradeService; zero or less covers both not
            // enough money and a holding cap, so one message names both causes.
            amount = plugin.getTradeService().maxBuyable(player, stock);
            if (amount <= 0) {
                MessageUtil.sendError(player, "You can't afford any shares of "
                        + stock.getName() + " right now (or you're at the holding cap).");
                return;
            }
        } else {
            // parseAmount has already sent the error when it returns -1, so the caller only stops
            // here.
            amount = parseAmount(player, args[2]);
            if (amount < 0) return;
        }

        // Funds, limits and fees are checked by TradeService.buy; this handler only shows the
        // result it returns.
        report(player, plugin.getTradeService().buy(player, stock, amount));
    }

    private void handleSell(Player player, String[] args) {
        if (args.length < 3) {
            MessageUtil.sendError(player, "Usage: /invest sell <stock> <amount|all>");
            return;
        }
        Stock stock = market().getStock(args[1]);
        if (stock == null) {
            MessageUtil.sendError(player, "Stock '" + args[1] + "' not found!");
            return;
        }

        int amount;
        if (args[2].equalsIgnoreCase("all") || args[2].equalsIgnoreCase("max")) {
            // For "all" or "max" the whole current holding is sold, read from the player's
            // portfolio under the stock's name.
            amount = plugin.getPortfolioManager().getPortfolio(player.getUniqueId()).getShares(stock.getName());
            if (amount <= 0) {
                MessageUtil.sendError(player, "You don't own any shares of " + stock.getName() + ".");
                return;
            }
        } else {
            amount = parseAmount(player, args[2]);
            if (amount < 0) return;
        }

        report(player, plugin.getTradeService().sell(player, stock, amount));
    }

    /**
     * Returns a positive int, or -1 after sending an error. For example, "0" and "-5" fail the
     * greater-than-zero check, while "abc" or "3000000000" (too large for an int) throw
     * NumberFormatException and get the invalid-amount message.
     */
    private int parseAmount(Player player, String raw) {
        try {
            int amount = Integer.parseInt(raw);
            if (amount <= 0) {
                MessageUtil.sendError(player, "Amount must be greater than 0!");
                return -1;
            }
            return amount;
        } catch (NumberFormatException e) {
            MessageUtil.sendError(player, "Invalid amount! Use a whole number, 'max' (buy) or 'all' (sell).");
            return -1;
        }
    }

    /** Shows a trade result as a success or error message. */
    private void report(Player player, TradeService.Result result) {
        // The message text comes from TradeService, and only its colour and style depend on
        // success.
        if (result.success()) {
            MessageUtil.sendSuccess(player, result.message());
        } else {
            MessageUtil.sendError(player, result.message());
        }
    }

    // ══════════════════════════════════════════════════════════════════
    // PORTFOLIO
    // ══════════════════════════════════════════════════════════════════

    private void showPortfolio(Player player, String[] args) {
        // Defaults to the caller's own portfolio; a second argument switches the target but needs
        // invest.admin.
        UUID targetUuid = player.getUniqueId();
        String targetName = player.getName();

        // Any second argument needs invest.admin, even when it is the caller's own name.
        if (args.length >= 2) {
            if (!player.hasPermission("invest.admin")) {
                MessageUtil.sendError(player, "You can only view your own portfolio.");
                return;
            }
            OfflinePlayer target = resolvePlayer(plugin, args[1]);
            if (target == null) {
                MessageUtil.sendError(player, "Player '" + args[1] + "' not found.");
                return;
            }
            targetUuid = target.getUniqueId();
            // getName can be null for a player the server has no name for, so the typed name is
            // used as the heading instead.
            targetName = target.getName() != null ? target.getName() : args[1];
        }

        // Self is decided by UUID, so an admin who names themselves gets the self view, including
        // cash and net worth.
        boolean self = targetUuid.equals(player.getUniqueId());
        // The caller's own portfolio is fetched with getPortfolio and anyone else's with peek, so
        // viewing another player goes through a different lookup.
        PlayerPortfolio portfolio = self
                ? plugin.getPortfolioManager().getPortfolio(targetUuid)
                : plugin.getPortfolioManager().peek(targetUuid);

        Map<String, Integer> holdings = portfolio.getHoldings();

        MessageUtil.sendHeader(player, self ? "Your Portfolio" : targetName + "'s Portfolio");

        double stockValue = 0;
        double costBasis = 0;

        if (holdings.isEmpty()) {
            MessageUtil.raw(player, "§7 No investments. Use §e/invest gui§7 to start!");
        } else {
            for (Map.Entry<String, Integer> entry : holdings.entrySet()) {
                Stock stock = market().getStock(entry.getKey());
                int shares = entry.getValue();
                // Holdings whose stock is no longer in the market are listed as delisted and left
                // out of both totals, so value and cost basis cover listed stocks only.
                if (stock == null) {
                    MessageUtil.raw(player, " §8" + entry.getKey()
                            + " §7x" + shares + " §8(delisted)");
                    continue;
                }
                // Example: 10 shares at a price of 12 with an average buy price of 10 gives value
                // 120, cost 100, profit +20 and pct 0.2. pct is passed to formatPercent as a
                // fraction and falls back to 0 when cost is 0, to avoid dividing by zero.
                double value = stock.getPrice() * shares;
                double cost = portfolio.getAvgBuyPrice(entry.getKey()) * shares;
                stockValue += value;
                costBasis += cost;

                double pct = cost > 0 ? (value - cost) / cost : 0;
                String line = " §e" + stock.getName()
                        + " §7x" + shares
                        + " §f" + MessageUtil.formatMoney(value)
                        + " §7(" + MessageUtil.formatSigned(value - cost) + " §7"
                        + MessageUtil.formatPercent(pct) + "§7)";

                String hover = "§7Avg buy: §f" + MessageUtil.formatMoney(portfolio.getAvgBuyPrice(entry.getKey()))
                        + "\n§7Now: §f" + MessageUtil.formatMoney(stock.getPrice())
                        + "\n§7Click to open chart";
                MessageUtil.raw(player,
                        MessageUtil.clickable(line, "/invest graph " + stock.getName(), hover));
            }
        }

        MessageUtil.sendDivider(player);
        MessageUtil.raw(player, " §6Holdings: §f" + MessageUtil.formatMoney(stockValue)
                + "  §6Unrealised: " + MessageUtil.formatSigned(stockValue - costBasis));
        MessageUtil.raw(player, " §6Realised P/L: " + MessageUtil.formatSigned(portfolio.getRealizedProfit())
                + "  §6Dividends: §b" + MessageUtil.formatMoney(portfolio.getTotalDividends())
                + "  §6Fees: §c" + MessageUtil.formatMoney(portfolio.getTotalFeesPaid()));

        if (self) {
            // Balance is read for the viewing player, which is why cash and net worth are shown
            // only in the self view.
            double balance = plugin.getVaultHook().getBalance(player);
            MessageUtil.raw(player, " §6Cash: §f" + MessageUtil.formatMoney(balance)
                    + "  §6Net worth: §f" + MessageUtil.formatMoney(balance + stockValue));
        }

        // A rank of zero or less means the target is not on the leaderboard, and the rank line is
        // left out.
        int rank = plugin.getLeaderboard().getRank(targetUuid);
        if (rank > 0) {
            MessageUtil.raw(player, " §6Rank: §f#" + rank + " §7of "
                    + plugin.getLeaderboard().getInvestorCount() + " investors");
        }
        MessageUtil.sendDivider(player);
    }

    /**
     * Tries an exact online name first, then scans stored portfolios for a case-insensitive match
     * on last known name. The one-element array lets the lambda record a result, and the null
     * check keeps the first match found. Returns null when nothing matches.
     */
    static OfflinePlayer resolvePlayer(InvestPlugin plugin, String name) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online;
        // Otherwise look the name up among stored portfolios by their last known name.
        final OfflinePlayer[] found = {null};
        plugin.getPortfolioManager().forEachPortfolio(p -> {
            if (found[0] == null && name.equalsIgnoreCase(p.getLastKnownName())) {
                found[0] = Bukkit.getOfflinePlayer(p.getPlayerUUID());
            }
        });
        return found[0];
    }

    private void showHistory(Player player) {
        // Only the caller's own history is shown; this subcommand reads no target argument.
        PlayerPortfolio portfolio = plugin.getPortfolioManager().getPortfolio(player.getUniqueId());
        List<Transaction> history = portfolio.getHistory();

        MessageUtil.sendHeader(player, "Transaction History");
        if (history.isEmpty()) {
            MessageUtil.raw(player, "§7 No transactions yet.");
        } else {
            // Bounded to 15 entries so a busy player doesn't flood chat.
            int shown = 0;
            for (Transaction tx : history) {
                // The post-increment lets exactly 15 entries print and triggers on the sixteenth.
                // With 20 entries, 15 lines print followed by "… 5 older entries", in the order
                // getHistory returns them.
                if (shown++ >= 15) {
                    MessageUtil.raw(player, "§8 … " + (history.size() - 15) + " older entries");
                    break;
                }
                MessageUtil.raw(player, " " + tx.display());
            }
        }
        MessageUtil.sendDivider(player);
    }

    // ══════════════════════════════════════════════════════════════════
    // STOCK INFO / GRAPH
    // ══════════════════════════════════════════════════════════════════

    private void showStockInfo(Player player, String[] args) {
        if (args.length < 2) {
            MessageUtil.sendError(player, "Usage: /invest info <stock>");
            return;
        }
        // Stock lookup goes through MarketManager.getStock, as in every other handler, so name
        // matching works the same way everywhere.
        Stock stock = market().getStock(args[1]);
        if (stock == null) {
            MessageUtil.sendError(player, "Stock '" + args[1] + "' not found!");
            return;
        }

        MarketSettings settings = market().getSettings();
        PlayerPortfolio portfolio = plugin.getPortfolioManager().getPortfolio(player.getUniqueId());
        int shares = portfolio.getShares(stock.getName());

        MessageUtil.sendHeader(player, stock.getName());
        MessageUtil.raw(player, " §7" + stock.getDescription());
        MessageUtil.raw(player, "");
        MessageUtil.raw(player, " §6Price: §f" + MessageUtil.formatMoney(stock.getPrice()) + " "
                + MessageUtil.priceChangeArrow(stock.getPriceChange()) + " "
                + MessageUtil.formatPercent(stock.getPriceChangePercent()) + " §7(last update)");
        // The window label comes from the settings' history window, so the change, high and low
        // figures all refer to that same period.
        MessageUtil.raw(player, " §6" + MessageUtil.formatDuration(settings.historyWindowSeconds())
                + " change: " + MessageUtil.formatPercent(stock.getHistoryChangePercent())
                + "  §6High/Low: §f" + MessageUtil.formatMoney(stock.getHistoryHigh())
                + " §7/ §f" + MessageUtil.formatMoney(stock.getHistoryLow()));
        // The trend line is drawn from 24 samples of the stock's history.
        MessageUtil.raw(player, " §6Trend: §8" + MessageUtil.sparkline(stock.getSampledHistory(24)));
        // Volatility is stored as a fraction and shown as a whole percentage: 0.35 becomes "35%",
        // with Locale.US fixing the number format.
        MessageUtil.raw(player, " §6Risk: " + MessageUtil.riskLabel(stock.getVolatility())
                + " §7(volatility " + String.format(Locale.US, "%.0f%%", stock.getVolatility() * 100) + ")");
        if (stock.getDividendYield() > 0) {
            MessageUtil.raw(player, " §6Dividend: §b" + MessageUtil.formatMoney(stock.getDividendPerShare())
                    + "§7/share every "
                    + MessageUtil.formatDuration((long) settings.dividendIntervalTicks() * settings.updateIntervalSeconds()));
        }
        // After the holding summary comes a row of buttons that run buy, sell and graph through
        // onCommand, so they get the same checks as typed commands.
        MessageUtil.raw(player, "");
        if (shares > 0) {
            double avg = portfolio.getAvgBuyPrice(stock.getName());
            // Unrealised profit is (price − average buy price) × shares; for example, (15 − 12) ×
            // 4 = +12.
            double unrealised = (stock.getPrice() - avg) * shares;
            MessageUtil.raw(player, " §6Your shares: §f" + shares + " §7(avg " + MessageUtil.formatMoney(avg) + ")");
            MessageUtil.raw(player, " §6Value: §f" + MessageUtil.formatMoney(stock.getPrice() * shares)
                    + " §7(" + MessageUtil.formatSigned(unrealised) + "§7)");
        } else {
            MessageUtil.raw(player, " §7You own no shares.");
        }

        // Clickable trade shortcuts.
        MessageUtil.raw(player, MessageUtil.join(
                MessageUtil.clickable(" §a[Buy 1]", "/invest buy " + stock.getName() + " 1", "§7Buy one share"),
                MessageUtil.clickable(" §a[Buy 10]", "/invest buy " + stock.getName() + " 10", "§7Buy ten shares"),
                MessageUtil.clickable(" §c[Sell 1]", "/invest sell " + stock.getName() + " 1", "§7Sell one share"),
                MessageUtil.clickable(" §c[Sell All]", "/invest sell " + stock.getName() + " all", "§7Sell everything"),
                MessageUtil.clickable(" §e[Chart]", "/invest graph " + stock.getName(), "§7Open the chart GUI")));
        MessageUtil.sendDivider(player);
    }

    /**
     * Checks the stock name exists, then opens the chart GUI for it; any trading from there is
     * handled by StockGraphGUI.
     */
    private void showGraph(Player player, String[] args) {
        if (args.length < 2) {
            MessageUtil.sendError(player, "Usage: /invest graph <stock>");
            return;
        }
        Stock stock = market().getStock(args[1]);
        if (stock == null) {
            MessageUtil.sendError(player, "Stock '" + args[1] + "' not found!");
            return;
        }
        new StockGraphGUI(plugin, stock, player).open();
    }

    // ══════════════════════════════════════════════════════════════════
    // LEADERBOARD
    // ══════════════════════════════════════════════════════════════════

    private void showTop(CommandSender sender) {
        Leaderboard board = plugin.getLeaderboard();
        // A refresh starts only when the data is more than 60 seconds old, and runs
        // asynchronously, so this call still prints the existing entries and the new ones appear
        // on a later call.
        if (board.isStale(60_000L)) board.refreshAsync();

        List<Leaderboard.Entry> entries = board.getEntries();
        MessageUtil.sendHeader(sender, "Top Investors");

        if (entries.isEmpty()) {
            MessageUtil.raw(sender, "§7 Nobody has invested yet — be the first with §e/invest gui§7!");
        } else {
            int rank = 1;
            for (Leaderboard.Entry entry : entries) {
                // Ranks come from the order of getEntries; the first three get bold colours and
                // the rest a plain grey number.
                String medal = switch (rank) {
                    case 1 -> "§6§l#1";
                    case 2 -> "§f§l#2";
                    case 3 -> "§c§l#3";
                    default -> "§7#" + rank;
                };
                MessageUtil.raw(sender, " " + medal + " §e" + entry.name()
                        + " §7— §f" + MessageUtil.formatMoney(entry.value())
                        + " §7in " + entry.positions() + " stock" + (entry.positions() == 1 ? "" : "s")
                        + " §8(realised " + MessageUtil.formatSigned(entry.realizedProfit()) + "§8)");
                rank++;
            }
        }

        // The caller's own rank line is added only for players, and only when they are ranked.
        if (sender instanceof Player viewer) {
            int rank = board.getRank(viewer.getUniqueId());
            if (rank > 0) {
                MessageUtil.raw(sender, " §7You are ranked §f#" + rank
                        + " §7of §f" + board.getInvestorCount());
            }
        }

        // A lastUpdated of 0 means the board has never been built; otherwise the age is in whole
        // seconds, so an update 90,500 ms ago shows as 90 seconds.
        long age = board.getLastUpdated() == 0 ? -1
                : (System.currentTimeMillis() - board.getLastUpdated()) / 1000;
        String freshness = age < 0 ? "never" : MessageUtil.formatDuration(age) + " ago";
        MessageUtil.raw(sender, "§8 Updated " + freshness);
        MessageUtil.sendDivider(sender);
    }

    // ══════════════════════════════════════════════════════════════════
    // TAB COMPLETION
    // ══════════════════════════════════════════════════════════════════

    @Nullable
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
                                      @NotNull String label, @NotNull String[] args) {
        // The first argument completes against the full subcommand names only.
        if (args.length == 1) {
            return filter(SUBCOMMANDS, args[0]);
        }

        String sub = args[0].toLowerCase(Locale.ROOT);

        if (args.length == 2) {
            // These subcommands take a stock name as their second argument.
            if (List.of("buy", "b", "sell", "s", "info", "i", "graph", "g", "chart").contains(sub)) {
                // Selling suggests owned stocks first, falling back to all stocks.
                if (sub.startsWith("s") && sender instanceof Player player) {
                    PlayerPortfolio portfolio = plugin.getPortfolioManager().getPortfolio(player.getUniqueId());
                    List<String> owned = new ArrayList<>();
                    for (Stock stock : market().getStocksSorted()) {
                        if (portfolio.hasShares(stock.getName())) owned.add(stock.getName());
                    }
                    if (!owned.isEmpty()) return filter(owned, args[1]);
                }
                return filter(market().getStocksSorted().stream().map(Stock::getName)
                        .collect(Collectors.toList()), args[1]);
            }
            // Player names are suggested only to admins and only for "portfolio" or "p", and only
            // online players are listed, though resolvePlayer can also find stored offline names.
            if ((sub.equals("portfolio") || sub.equals("p")) && sender.hasPermission("invest.admin")) {
                List<String> names = new ArrayList<>();
                for (Player online : Bukkit.getOnlinePlayers()) names.add(online.getName());
                return filter(names, args[1]);
            }
        }

        // Quantity presets are offered only for the exact buy and sell aliases, each with its own
        // keyword for the largest amount.
        if (args.length == 3) {
            if (sub.equals("buy") || sub.equals("b")) {
                return filter(List.of("1", "5", "10", "25", "50", "100", "max"), args[2]);
            }
            if (sub.equals("sell") || sub.equals("s")) {
                return filter(List.of("1", "5", "10", "25", "50", "100", "all"), args[2]);
            }
        }
        // Returning an empty list rather than null stops Bukkit from falling back to its default
        // online-player suggestions.
        return Collections.emptyList();
    }

    /**
     * Keeps the entries whose lowercased form starts with the lowercased prefix, in source order,
     * and returns a new list; an empty prefix keeps everything.
     */
    static List<String> filter(List<String> source, String prefix) {
        String lower = prefix.toLowerCase(Locale.ROOT);
        return source.stream()
                .filter(s -> s.toLowerCase(Locale.ROOT).startsWith(lower))
                .collect(Collectors.toList());
    }
}
