/*
 * Resolves the plugin's invest placeholders for Steve after a trade and again after an admin price
 * change.
 */
package com.privinia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import me.clip.placeholderapi.PlaceholderAPI;

import org.junit.jupiter.api.Test;

class PlaceholdersTest extends PluginTest {

    @Test
    void placeholdersShowMarketPortfolioAndLeaderboard() throws Exception {
        start("market.event-chance", 0.0);
        assertTrue(plugin().isPlaceholdersRegistered());
        run("eco Steve 10000", "Steve /invest buy ObsidianBank 10", "Steve /invest sell ObsidianBank 2",
                "/investadmin refresh");
        String text = PlaceholderAPI.setPlaceholders(player("Steve"), "%invest_price_ObsidianBank%|"
                + "%invest_change_ObsidianBank%|%invest_shares_ObsidianBank%|%invest_value%|%invest_pl%|"
                + "%invest_realized%|%invest_dividends%|%invest_rank%|%invest_positions%|"
                + "%invest_top_name_1%|%invest_top_value_1%|%invest_top_name_2%|%invest_price_Nope%|%invest_what%");
        // 8 shares at $180 are worth $1,440 with no unrealised gain, and realised −$7.20 is the
        // fee on selling 2 for $360. An unknown stock gives empty text, a missing second rank
        // gives "-", and an unknown key stays as written.
        assertEquals("$180.00|0.00%|8|$1,440.00|+$0.00|-$7.20|$0.00|1|1|Steve|$1,440.00|-||%invest_what%", text);

        run("/investadmin set ObsidianBank price 190");
        // At 190, the change is 190 / 180 − 1 = +5.56% and the P/L is 8 × $10 = +$80.
        assertEquals("+5.56%|+$80.00", PlaceholderAPI.setPlaceholders(player("Steve"),
                "%invest_change_ObsidianBank%|%invest_pl%"));
    }
}
