package com.privinia.player;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

// A player's brokerage account: holdings with pooled AVERAGE cost basis, lifetime stats, and a full transaction
// ledger. Holdings are keyed by lowercase stock key; insertion-ordered for stable saves.
// `dirty` is set whenever state changes so a save can skip portfolios that have not changed.
public class PlayerPortfolio {

    private final UUID playerUUID;
    private final Map<String, Integer> holdings = new LinkedHashMap<>();
    private final Map<String, Double> avgBuyPrice = new LinkedHashMap<>();
    private final List<Transaction> history = new ArrayList<>();

    private String lastKnownName;
    private long lastSeen;
    private double realizedProfit;
    private double totalDividends;
    private double totalFeesPaid;
    private double unreadDividends;

    private boolean dirty;

    /**
     * Creates a new, empty portfolio for a player.
     *
     * @param playerUUID the player's UUID
     */
    public PlayerPortfolio(UUID playerUUID) {
        this.playerUUID = playerUUID;
    }

    /**
     * Gets the player's UUID.
     *
     * @return the player's UUID
     */
    public UUID getPlayerUUID() {
        return playerUUID;
    }

    /**
     * Gets the last known username for the player.
     *
     * @return the last known username
     */
    public synchronized String getLastKnownName() {
        return lastKnownName;
    }

    /**
     * Sets the last known username for the player, marking the portfolio as dirty if it changes.
     *
     * @param name the new name
     */
    public synchronized void setLastKnownName(String name) {
        if (name != null && !name.equals(lastKnownName)) {
            lastKnownName = name;
            dirty = true;
        }
    }

    /**
     * Gets the timestamp of the player's last seen time.
     *
     * @return the timestamp (ms since epoch)
     */
    public synchronized long getLastSeen() {
        return lastSeen;
    }

    /**
     * Sets the timestamp of the player's last seen time, marking the portfolio as dirty.
     *
     * @param lastSeen the timestamp (ms since epoch)
     */
    public synchronized void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
        dirty = true;
    }

    /**
     * Updates the last seen timestamp to the current time and marks the portfolio as dirty.
     */
    public synchronized void touch() {
        lastSeen = System.currentTimeMillis();
        dirty = true;
    }

    /**
     * Gets a snapshot of the player's current holdings.
     *
     * @return a map of stock keys to the number of shares held
     */
    public synchronized Map<String, Integer> getHoldings() {
        return new LinkedHashMap<>(holdings);
    }

    /**
     * Checks if the portfolio has any holdings.
     *
     * @return true if the portfolio is empty
     */
    public synchronized boolean isEmpty() {
        return holdings.isEmpty();
    }

    /**
     * Gets the number of shares held for a specific stock.
     *
     * @param name the name of the stock
     * @return the number of shares held
     */
    public synchronized int getShares(String name) {
        return holdings.getOrDefault(name.toLowerCase(), 0);
    }

    /**
     * Gets the average buy price for a specific stock.
     *
     * @param name the name of the stock
     * @return the average buy price
     */
    public synchronized double getAvgBuyPrice(String name) {
        return avgBuyPrice.getOrDefault(name.toLowerCase(), 0.0);
    }

    /**
     * Checks if the player holds any shares of a specific stock.
     *
     * @param name the name of the stock
     * @return true if the player holds more than zero shares
     */
    public synchronized boolean hasShares(String name) {
        return getShares(name) > 0;
    }

    /** Restore a holding (used when loading from disk). Zero/negative shares clears the position. */
    public synchronized void setHolding(String name, int shares, double avgPrice) {
        String key = name.toLowerCase();
        if (shares <= 0) {
            holdings.remove(key);
            avgBuyPrice.remove(key);
            return;
        }
        holdings.put(key, shares);
        avgBuyPrice.put(key, Math.max(0, avgPrice));
    }

    /**
     * Records a purchase of shares, updating the average buy price.
     *
     * @param name the name of the stock
     * @param amount the number of shares purchased
     * @param price the price per share
     * @param fee the fee paid for the transaction
     */
    public synchronized void buyShares(String name, int amount, double price, double fee) {
        String key = name.toLowerCase();
        int current = holdings.getOrDefault(key, 0);
        double currentAvg = avgBuyPrice.getOrDefault(key, 0.0);
        int total = current + amount;
        double newAvg = (currentAvg * current + price * amount) / total; // pooled average cost basis
        holdings.put(key, total);
        avgBuyPrice.put(key, newAvg);
        totalFeesPaid += fee;
        addTransaction(new Transaction(Transaction.Type.BUY, name, amount, price, -fee, System.currentTimeMillis()));
    }

    /** Add shares at the given basis price without a fee, recorded as a grant. */
    public synchronized void grantShares(String name, int amount, double price) {
        String key = name.toLowerCase();
        int current = holdings.getOrDefault(key, 0);
        double currentAvg = avgBuyPrice.getOrDefault(key, 0.0);
        int total = current + amount;
        double newAvg = (currentAvg * current + price * amount) / total;
        holdings.put(key, total);
        avgBuyPrice.put(key, newAvg);
        addTransaction(new Transaction(Transaction.Type.GRANT, name, amount, price, 0, System.currentTimeMillis()));
    }

    // Records a sale of shares, booking realized profit net of the sell fee.
    public synchronized double sellShares(String name, int amount, double sellPrice, double fee) {
        String key = name.toLowerCase();
        int current = holdings.getOrDefault(key, 0);
        double costPrice = avgBuyPrice.getOrDefault(key, 0.0);
        double gain = (sellPrice - costPrice) * amount;
        int remaining = current - amount;
        if (remaining <= 0) {
            holdings.remove(key);
            avgBuyPrice.remove(key);
        } else {
            holdings.put(key, remaining); // average cost basis is unchanged by a sale
        }
        realizedProfit += gain - fee;
        totalFeesPaid += fee;
        addTransaction(new Transaction(Transaction.Type.SELL, name, amount, sellPrice, gain - fee, System.currentTimeMillis()));
        return gain;
    }

    /** Remove an entire position at the given final price. Returns shares removed. */
    public synchronized int liquidate(String name, double finalPrice) {
        String key = name.toLowerCase();
        int held = holdings.getOrDefault(key, 0);
        if (held <= 0) return 0;
        double costPrice = avgBuyPrice.getOrDefault(key, 0.0);
        holdings.remove(key);
        avgBuyPrice.remove(key);
        realizedProfit += (finalPrice - costPrice) * held;
        addTransaction(new Transaction(Transaction.Type.LIQUIDATED, name, held, finalPrice, finalPrice * held, System.currentTimeMillis()));
        return held;
    }

    /** Record a dividend credit. Dividends recorded with {@code player} false also accumulate as unread. */
    public synchronized void recordDividend(String name, int shares, double amount, boolean player) {
        totalDividends += amount;
        if (!player) unreadDividends += amount;
        addTransaction(new Transaction(Transaction.Type.DIVIDEND, name, shares, 0, amount, System.currentTimeMillis()));
    }

    /**
     * Gets the total realized profit from all sales.
     *
     * @return the total realized profit
     */
    public synchronized double getRealizedProfit() {
        return realizedProfit;
    }

    /**
     * Sets the total realized profit (used when loading from disk).
     *
     * @param realizedProfit the realized profit
     */
    public synchronized void setRealizedProfit(double realizedProfit) {
        this.realizedProfit = realizedProfit;
    }

    /**
     * Gets the total amount of dividends ever received.
     *
     * @return the total dividends
     */
    public synchronized double getTotalDividends() {
        return totalDividends;
    }

    /**
     * Sets the total dividends received.
     *
     * @param totalDividends the total dividends
     */
    public synchronized void setTotalDividends(double totalDividends) {
        this.totalDividends = totalDividends;
    }

    /**
     * Gets the total amount of fees paid on all transactions.
     *
     * @return the total fees paid
     */
    public synchronized double getTotalFeesPaid() {
        return totalFeesPaid;
    }

    /**
     * Sets the total fees paid.
     *
     * @param totalFeesPaid the total fees paid
     */
    public synchronized void setTotalFeesPaid(double totalFeesPaid) {
        this.totalFeesPaid = totalFeesPaid;
    }

    /**
     * Gets the amount of unread dividends not yet claimed.
     *
     * @return the unread dividend amount
     */
    public synchronized double getUnreadDividends() {
        return unreadDividends;
    }

    /**
     * Sets the unread dividend amount.
     *
     * @param unreadDividends the unread dividend amount
     */
    public synchronized void setUnreadDividends(double unreadDividends) {
        this.unreadDividends = unreadDividends;
    }

    /** Claim (and clear) the unread dividend total. */
    public synchronized double claimUnreadDividends() {
        double amount = unreadDividends;
        unreadDividends = 0;
        if (amount != 0) dirty = true;
        return amount;
    }

    /** Mark-to-market position value at the given prices (cash excluded). */
    public synchronized double getValue(Map<String, Double> prices) {
        double total = 0.0;
        for (Map.Entry<String, Integer> entry : holdings.entrySet()) {
            Double price = prices.get(entry.getKey());
            if (price != null) total += price * entry.getValue();
        }
        return total;
    }

    /** Total cost basis of everything currently held. */
    public synchronized double getCostBasis() {
        double total = 0.0;
        for (Map.Entry<String, Integer> entry : holdings.entrySet()) {
            total += avgBuyPrice.getOrDefault(entry.getKey(), 0.0) * entry.getValue();
        }
        return total;
    }

    /** Append to the ledger (newest first) and mark dirty. */
    public synchronized void addTransaction(Transaction transaction) {
        history.add(0, transaction);
        dirty = true;
    }

    /** Append preserving file order (used when loading, which is already newest-first). */
    public synchronized void appendTransaction(Transaction transaction) {
        history.add(transaction);
    }

    /** Trim the in-memory ledger to the given size. Does not mark dirty by itself. */
    public synchronized void trimHistory(int maxSize) {
        while (history.size() > Math.max(1, maxSize)) {
            history.remove(history.size() - 1);
        }
    }

    /**
     * Gets a snapshot of the player's transaction history, newest first.
     *
     * @return a list of transactions
     */
    public synchronized List<Transaction> getHistory() {
        return new ArrayList<>(history);
    }

    /**
     * Checks if the portfolio has unsaved changes.
     *
     * @return true if the portfolio is dirty
     */
    public synchronized boolean isDirty() {
        return dirty;
    }

    /**
     * Marks the portfolio as clean (saved).
     */
    public synchronized void markClean() {
        dirty = false;
    }

    /**
     * Marks the portfolio as dirty (unsaved).
     */
    public synchronized void markDirty() {
        dirty = true;
    }
}
