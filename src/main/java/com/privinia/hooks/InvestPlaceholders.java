/*
 * Answers PlaceholderAPI requests under the "invest" identifier by turning a params string into
 * display text taken from the market manager, the leaderboard and the requesting player's
 * portfolio. Market and leaderboard placeholders are matched first, by prefix, and need no player.
 * Only after them is a player required and the portfolio fetched, so shares_, value and the other
 * personal keys return an empty string when the player is null. Prefixes are matched on a
 * lower-cased copy, but the stock key or rank is cut from the original params.
 */
package com.privinia.hooks;

import com.privinia.InvestPlugin;
import com.privinia.market.Stock;
import com.privinia.player.Leaderboard;
import com.privinia.player.PlayerPortfolio;
import com.privinia.util.MessageUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PlaceholderAPI expansion for market and portfolio values.
 */
public class InvestPlaceholders extends PlaceholderExpansion {

    private final InvestPlugin plugin;

    public InvestPlaceholders(InvestPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "invest";
    }

    @Override
    public @NotNull String getAuthor() {
        return "InvestPlugin";
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads.
        return true;
    }

    @Override
    public @Nullable String onRequest(OfflinePlayer player, @NotNull String params) {
        String p = params.toLowerCase(Locale.ROOT);

        if (p.startsWith("price_")) {
            // The offset 6 is the length of "price_". The rest keeps its original case, and
            // getStock lower-cases it. An unknown stock yields an empty string.
            Stock stock = plugin.getMarketManager().getStock(params.substring(6));
            return stock == null ? "" : MessageUtil.formatMoney(stock.getPrice());
        }
        if (p.startsWith("change_")) {
            Stock stock = plugin.getMarketManager().getStock(params.substring(7));
            return stock == null ? "" : stripColor(MessageUtil.formatPercent(stock.getPriceChangePercent()));
        }
        if (p.startsWith("top_name_") || p.startsWith("top_value_")) {
            boolean name = p.startsWith("top_name_");
            int rank;
            try {
                // Ranks are 1-based in the placeholder: top_name_3 cuts "3" after the 9-character
                // prefix and reads index 2, while top_value_ uses a 10-character prefix. Text that
                // is not a number gives an empty string.
                rank = Integer.parseInt(params.substring(name ? 9 : 10)) - 1;
            } catch (NumberFormatException e) {
                return "";
            }
            List<Leaderboard.Entry> top = plugin.getLeaderboard().getEntries();
            // Zero, negative ranks and ranks past the current leaderboard show "-" for names and
            // "0" for values, not an empty string.
            if (rank < 0 || rank >= top.size()) {
                return name ? "-" : "0";
            }
            return name ? top.get(rank).name() : MessageUtil.formatMoney(top.get(rank).value());
        }

        if (player == null) {
            return "";
        }
        PlayerPortfolio portfolio = plugin.getPortfolioManager().peek(player.getUniqueId());

        if (p.startsWith("shares_")) {
            return String.valueOf(portfolio.getShares(params.substring(7)));
        }

        // A key that matches no case returns null, which PlaceholderAPI treats as an unknown
        // placeholder.
        return switch (p) {
            case "value" -> MessageUtil.formatMoney(portfolio.getValue(prices()));
            // Unrealized profit is the portfolio's value at current prices minus its cost basis,
            // and "pl" and both spellings map to it.
            case "unrealized", "unrealised", "pl" ->
                    stripColor(MessageUtil.formatSigned(portfolio.getValue(prices()) - portfolio.getCostBasis()));
            case "realized", "realised" -> stripColor(MessageUtil.formatSigned(portfolio.getRealizedProfit()));
            case "dividends" -> MessageUtil.formatMoney(portfolio.getTotalDividends());
            case "rank" -> {
                int rank = plugin.getLeaderboard().getRank(player.getUniqueId());
                yield rank > 0 ? String.valueOf(rank) : "-";
            }
            case "positions" -> String.valueOf(portfolio.getHoldings().size());
            default -> null;
        };
    }

    /**
     * Builds a fresh snapshot of current prices keyed by each stock's key, and is rebuilt on every
     * value or unrealized request.
     */
    private Map<String, Double> prices() {
        Map<String, Double> map = new HashMap<>();
        for (Stock stock : plugin.getMarketManager().getAllStocks()) {
            map.put(stock.getKey(), stock.getPrice());
        }
        return map;
    }

    /**
     * Drops each '§' together with the character after it, so "§a+2.50%" becomes "+2.50%". A lone
     * '§' at the very end has no following character and is kept.
     */
    private static String stripColor(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '§' && i + 1 < s.length()) {
                i++;
                continue;
            }
            out.append(s.charAt(i));
        }
        return out.toString();
    }
}
