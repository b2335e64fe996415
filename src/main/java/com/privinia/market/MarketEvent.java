/*
 * Defines the fixed set of market events. Each one carries a broadcast title, a description, a
 * price-multiplier range, whether it hits one stock or the whole market, and how many ticks of
 * extra volatility it adds. The market manager draws an event at random, asks it for a multiplier
 * within its range, and asks for its description with the affected stock's name filled in.
 */
package com.privinia.market;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Market events that affect stock prices — global booms/crashes, volatility
 * spikes, and stock-specific news.
 */
public enum MarketEvent {
    BOOM("§a§lMARKET BOOM!", "The market is surging! All stock prices are rising!", 1.05, 1.20, false, 0),
    CRASH("§c§lMARKET CRASH!", "The market is crashing! All stock prices are falling!", 0.75, 0.95, false, 0),
    MINOR_BOOM("§aMini Rally", "A minor rally is happening across the market.", 1.02, 1.08, false, 0),
    MINOR_CRASH("§cMinor Dip", "A small market correction is occurring.", 0.92, 0.98, false, 0),
    VOLATILITY_SPIKE("§eVolatility Spike!", "Market uncertainty is high! Expect wild swings for a while.", 0.94, 1.06, false, 6),
    BREAKTHROUGH("§a§lBREAKTHROUGH!", "%stock% announces a major breakthrough — shares skyrocket!", 1.20, 1.60, true, 0),
    BUYOUT_RUMOR("§aBuyout Rumors", "Rumors swirl of a buyout offer for %stock%.", 1.08, 1.20, true, 0),
    PRODUCT_RECALL("§cProduct Recall", "%stock% recalls a faulty product line — investors are nervous.", 0.80, 0.92, true, 0),
    SCANDAL("§c§lSCANDAL!", "%stock% is rocked by a corporate scandal — shares plunge!", 0.55, 0.80, true, 0);

    private final String title;
    private final String description;
    private final double minMultiplier;
    private final double maxMultiplier;
    private final boolean singleStock;
    private final int volatilityTicks;

    MarketEvent(String title, String description, double minMultiplier, double maxMultiplier,
                boolean singleStock, int volatilityTicks) {
        this.title = title;
        this.description = description;
        this.minMultiplier = minMultiplier;
        this.maxMultiplier = maxMultiplier;
        this.singleStock = singleStock;
        this.volatilityTicks = volatilityTicks;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /** Description with the affected stock name substituted in. */
    public String getDescription(String stockName) {
        // Global events pass null and get "a company", but their descriptions hold no %stock%
        // token, so their text comes back unchanged.
        return description.replace("%stock%", stockName == null ? "a company" : stockName);
    }

    public boolean isSingleStock() {
        return singleStock;
    }

    public int getVolatilityTicks() {
        return volatilityTicks;
    }

    public boolean isPositive() {
        // Classifies an event by the midpoint of its range: MINOR_CRASH gives (0.92 + 0.98) / 2 =
        // 0.95 and is negative, and BOOM gives 1.125 and is positive. A midpoint of exactly 1.0
        // counts as positive.
        return (minMultiplier + maxMultiplier) / 2.0 >= 1.0;
    }

    public double getRandomMultiplier() {
        // Uniform draw in [min, max), so SCANDAL's range of 0.55 to 0.80 can cut a price by up to
        // 45%.
        return minMultiplier + ThreadLocalRandom.current().nextDouble() * (maxMultiplier - minMultiplier);
    }

    public static MarketEvent getRandomEvent() {
        MarketEvent[] events = values();
        // Every constant is equally likely, so single-stock events come up as often as market-wide
        // ones.
        return events[ThreadLocalRandom.current().nextInt(events.length)];
    }

    public static MarketEvent getByName(String name) {
        for (MarketEvent event : values()) {
            // Matches the constant name ignoring case, so "minor_boom" finds MINOR_BOOM; it
            // returns null when nothing matches.
            if (event.name().equalsIgnoreCase(name)) {
                return event;
            }
        }
        return null;
    }
}
