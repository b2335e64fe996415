package com.privinia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privinia.gui.MarketGUI;
import com.privinia.gui.StockGraphGUI;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;

class GuiTest extends PluginTest {

    private Inventory open() {
        return player("Steve").getOpenInventory();
    }

    private String name(int slot) {
        return Server.plain(open().getItem(slot).getItemMeta().displayName());
    }

    @Test
    void marketGuiTradesChartsSortsPagesAndCancelsEveryClick() throws Exception {
        start("market.event-chance", 0.0);
        run("eco Steve 1000", "Steve /invest gui");
        assertInstanceOf(MarketGUI.class, open().getHolder());
        assertEquals("DiamondCorp", name(0));
        assertEquals(Material.DIAMOND, open().getItem(0).getType());

        run("Steve click 0 right");
        assertEquals(1, portfolio("Steve").getShares("DiamondCorp"));
        assertEquals(1, open().getItem(0).getAmount());
        run("Steve click 0 right shift");
        assertEquals(0, portfolio("Steve").getShares("DiamondCorp"));

        run("Steve click 51");
        assertTrue(name(51).contains("Sort: Change"));
        run("Steve click 51", "Steve click 51");
        assertTrue(name(51).contains("Sort: Name"));

        for (int i = 0; i < 40; i++) run("/investadmin add Extra" + i + " 10 0.1");
        run("Steve click 49");
        assertEquals(Material.ARROW, open().getItem(53).getType());
        run("Steve click 53");
        assertEquals("RedstoneTech", name(4));
        assertNull(open().getItem(5));
        assertEquals(Material.ARROW, open().getItem(45).getType());
        run("Steve click 45");
        assertEquals("DiamondCorp", name(0));

        run("Steve click 0");
        assertInstanceOf(StockGraphGUI.class, open().getHolder());
        run("Steve /invest gui", "Steve click 46");
        assertNull(open());
        assertTrue(said("Steve").contains("Your Portfolio"));
        run("Steve /invest gui", "Steve click 47");
        assertTrue(said("Steve").contains("Top Investors"));

        run("Steve /invest gui", "Steve click 60", "Steve click 48", "Steve drag");
        assertFalse(String.join("\n", out).matches("(?s).*\\(click \\d+\\).*"));
        assertTrue(said("Steve").contains("(click 60 cancelled)"));
        assertTrue(said("Steve").contains("(drag cancelled)"));
    }

    @Test
    void chartGuiBuysAndSellsAndGoesBack() throws Exception {
        start("market.event-chance", 0.0);
        run("eco Steve 1000", "Steve /invest graph GlowFoods", "Steve click 46", "Steve click 47");
        assertEquals(11, portfolio("Steve").getShares("GlowFoods"));
        assertEquals(719.5, balance("Steve"), 1e-9);
        assertTrue(name(49).contains("GlowFoods"));
        assertEquals("Buy Max (28)", name(48));

        run("Steve click 48");
        assertEquals(39, portfolio("Steve").getShares("GlowFoods"));
        run("Steve click 50");
        assertEquals(38, portfolio("Steve").getShares("GlowFoods"));
        run("Steve click 51");
        assertEquals(28, portfolio("Steve").getShares("GlowFoods"));
        assertEquals("Sell All (28)", name(52));
        run("Steve click 52");
        assertEquals(0, portfolio("Steve").getShares("GlowFoods"));
        run("Steve click 52");
        assertTrue(said("Steve").contains("You don't own any shares of GlowFoods."));

        run("Steve click 45");
        assertInstanceOf(MarketGUI.class, open().getHolder());
    }
}
