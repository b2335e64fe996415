package com.privinia.market;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

// The simulated "company". Price follows a bounded random walk around `basePrice` with mean reversion and an
// absolute floor/cap; a short rolling price history drives the market sparklines. The price fields and the
// history list are guarded by `synchronized`.
public class Stock {

    private final String name;
    private String description;
    private String icon;

    private double price;
    private double previousPrice;
    private double basePrice;
    private double volatility;
    private double trend;
    private double dividendYield;

    /** Rolling price history for charts/sparklines. */
    private final LinkedList<Double> priceHistory = new LinkedList<>();

    public Stock(String name, double startPrice, double startVolatility, double trend, String description) {
        this.name = name;
        this.price = Math.max(0.01, startPrice);
        this.previousPrice = this.price;
        this.basePrice = this.price;
        this.volatility = Math.max(0.0, startVolatility);
        this.trend = trend;
        this.description = description == null ? "No description." : description;
        this.icon = "PAPER";
        this.priceHistory.add(this.price);
    }

    // ---- identity & presentation ----

    public String getName() {
        return name;
    }

    /** Lowercase key derived from the name. */
    public String getKey() {
        return name.toLowerCase();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = (icon == null || icon.isBlank()) ? "PAPER" : icon.toUpperCase();
    }

    // ---- price & volatility ----

    public synchronized double getPrice() {
        return price;
    }

    public synchronized double getPreviousPrice() {
        return previousPrice;
    }

    public double getBasePrice() {
        return basePrice;
    }

    public void setBasePrice(double basePrice) {
        this.basePrice = Math.max(0.01, basePrice);
    }

    public double getVolatility() {
        return volatility;
    }

    public void setVolatility(double volatility) {
        this.volatility = Math.max(0.0, volatility);
    }

    public double getTrend() {
        return trend;
    }

    public void setTrend(double trend) {
        this.trend = trend;
    }

    public double getDividendYield() {
        return dividendYield;
    }

    public void setDividendYield(double dividendYield) {
        this.dividendYield = Math.max(0.0, dividendYield);
    }

    public double getDividendPerShare() {
        return getPrice() * dividendYield;
    }

    // ---- price updates ----

    /**
     * Sets a new price (clamped to the configured floor/cap) and records it in the history.
     *
     * @param newPrice new price to set
     * @param settings market settings providing floor and cap
     */
    public synchronized void setPrice(double newPrice, MarketSettings settings) {
        previousPrice = price;
        price = clamp(newPrice, settings);
        priceHistory.add(price);
        trimHistory(settings.historySize());
    }

    /**
     * Multiplies the current price by {@code factor} WITHOUT recording a new history tick; the newest history
     * point is replaced by the new price.
     *
     * @param factor price multiplier
     * @param settings market settings providing floor and cap
     */
    public synchronized void nudgePrice(double factor, MarketSettings settings) {
        price = clamp(price * factor, settings);
        if (!priceHistory.isEmpty()) priceHistory.removeLast();
        priceHistory.add(price);
    }

    /**
     * Advances the random walk one tick:
     * price = price * (1 + trend + volatility*uniform(-1,1) + meanReversion*(base-price)/price),
     * with the fractional change clamped to +/- maxTickChange (disabled if maxTickChange is 0).
     *
     * @param settings market settings providing reversion and bounds
     * @param volMultiplier multiplier applied to the volatility for this tick
     */
    public synchronized void tick(MarketSettings settings, double volMultiplier) {
        double vol = volatility * volMultiplier;
        double randomShock = (ThreadLocalRandom.current().nextDouble() - 0.5) * 2.0 * vol;
        double revert = settings.meanReversion() > 0 && basePrice > 0
                ? settings.meanReversion() * (basePrice - getPrice()) / getPrice() : 0.0;
        double change = trend + randomShock + revert;
        double cap = settings.maxTickChange();
        if (cap > 0) change = Math.max(-cap, Math.min(cap, change));
        setPrice(getPrice() * (1.0 + change), settings);
    }

    /**
     * Applies a discrete price shock and records the new price.
     *
     * @param multiplier price multiplier to apply
     * @param settings market settings providing floor and cap
     */
    public synchronized void applyEvent(double multiplier, MarketSettings settings) {
        setPrice(getPrice() * multiplier, settings);
    }

    private static double clamp(double value, MarketSettings settings) {
        double floor = Math.max(0.01, settings.minPrice());
        double cap = settings.maxPrice() > 0 ? settings.maxPrice() : Double.MAX_VALUE;
        return Math.max(floor, Math.min(cap, value));
    }

    private void trimHistory(int max) {
        int size = Math.max(2, max);
        while (priceHistory.size() > size) priceHistory.removeFirst();
    }

    // ---- derived / display helpers ----

    /** Absolute price change from the previous tick. */
    public synchronized double getPriceChange() {
        return price - previousPrice;
    }

    /** Fractional price change from the previous tick (0.05 = +5%). */
    public synchronized double getPriceChangePercent() {
        if (previousPrice == 0) return 0;
        return (price - previousPrice) / previousPrice;
    }

    /** Fractional price change across the entire recorded history (oldest to current). */
    public synchronized double getHistoryChangePercent() {
        if (priceHistory.size() < 2) return 0;
        double first = priceHistory.getFirst();
        return first == 0 ? 0 : (price - first) / first;
    }

    /** Highest price currently retained in the history. */
    public synchronized double getHistoryHigh() {
        return priceHistory.isEmpty() ? price : Collections.max(priceHistory);
    }

    /** Lowest price currently retained in the history. */
    public synchronized double getHistoryLow() {
        return priceHistory.isEmpty() ? price : Collections.min(priceHistory);
    }

    /** A defensive snapshot of the whole price history. */
    public synchronized List<Double> getPriceHistory() {
        return new ArrayList<>(priceHistory);
    }

    /** A snapshot of only the most recent {@code maxPoints} ticks, newest last. */
    public synchronized List<Double> getRecentHistory(int maxPoints) {
        int from = Math.max(0, priceHistory.size() - maxPoints);
        return new ArrayList<>(priceHistory.subList(from, priceHistory.size()));
    }

    /**
     * Downsamples the history to at most {@code maxPoints} evenly-spaced points (always including the newest).
     * Returns the whole history if it is already short enough.
     *
     * @param maxPoints maximum number of points to return
     * @return the downsampled history, oldest first
     */
    public synchronized List<Double> getSampledHistory(int maxPoints) {
        List<Double> all = new ArrayList<>(priceHistory);
        if (all.size() <= maxPoints) return all;
        List<Double> sampled = new ArrayList<>(maxPoints);
        for (int i = 0; i < maxPoints; i++) {
            int index = (int) Math.round((double) (i + 1) * all.size() / maxPoints) - 1;
            index = Math.max(0, Math.min(all.size() - 1, index));
            sampled.add(all.get(index));
        }
        return sampled;
    }

    /**
     * Restores the price history from a saved set of ticks. Null and non-positive entries are skipped and the
     * list is trimmed to the given history size. After this, new ticks are recorded as usual.
     *
     * @param prices previously-saved prices, oldest first (may be null)
     * @param maxSize configured retained-history size
     */
    public synchronized void setPriceHistory(List<Double> prices, int maxSize) {
        priceHistory.clear();
        if (prices != null) {
            for (Double price : prices) {
                if (price != null && price > 0) priceHistory.add(price);
            }
        }
        trimHistory(maxSize);
        if (priceHistory.isEmpty()) priceHistory.add(this.price);
    }
}
