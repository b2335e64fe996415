/*
 * Holds one transaction history entry: either numeric data (type, stock, share amount, price,
 * profit and a time in epoch milliseconds) or, for LEGACY, only a line of text. toMap writes an
 * ordered map with price and profit rounded to cents. fromMap reads that map back, returning null
 * for a null map, an unknown type or a legacy entry without text. display turns the entry into a
 * §-colored chat line, with money formatted through MessageUtil.
 */
package com.privinia.player;

import com.privinia.util.MessageUtil;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A single entry in a player's transaction history. {@code LEGACY} entries
 * carry only their display text; all other types carry numeric data.
 */
public final class Transaction {

    public enum Type { BUY, SELL, DIVIDEND, LIQUIDATED, GRANT, LEGACY }

    /**
     * Shows month, day and 24-hour time but no year; display applies it to the epoch-millisecond
     * time in the server's default zone.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("MM/dd HH:mm");

    private final Type type;
    private final String stock;
    private final int amount;
    private final double price;
    private final double profit;
    private final long time;
    /**
     * Only legacy() sets this; the public constructor always leaves it null.
     */
    private final String legacyText;

    public Transaction(Type type, String stock, int amount, double price, double profit, long time) {
        this(type, stock, amount, price, profit, time, null);
    }

    private Transaction(Type type, String stock, int amount, double price, double profit,
                        long time, String legacyText) {
        this.type = type;
        this.stock = stock;
        this.amount = amount;
        this.price = price;
        this.profit = profit;
        this.time = time;
        this.legacyText = legacyText;
    }

    public static Transaction legacy(String text) {
        // For this type stock is null and all numbers are zero; toMap and display only read
        // legacyText.
        return new Transaction(Type.LEGACY, null, 0, 0, 0, 0, text);
    }

    public Type getType() { return type; }

    public String getStock() { return stock; }

    public int getAmount() { return amount; }

    public double getPrice() { return price; }

    /** Realized profit for {@link Type#SELL}; the paid-out amount for dividends and delisting. */
    public double getProfit() { return profit; }

    public long getTime() { return time; }

    public Map<String, Object> toMap() {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("type", type.name());
        // Legacy entries store only type and text, so fromMap reads just "text" back for them.
        if (type == Type.LEGACY) {
            data.put("text", legacyText);
            return data;
        }
        data.put("stock", stock);
        data.put("amount", amount);
        // Values are rounded on write, so a round trip can change them, e.g. a price of 3.14159
        // reads back as 3.14.
        data.put("price", round(price));
        data.put("profit", round(profit));
        data.put("time", time);
        return data;
    }

    public static Transaction fromMap(Map<?, ?> data) {
        if (data == null) {
            return null;
        }
        Type type;
        try {
            // A missing type becomes the string "null", which valueOf rejects, so that entry also
            // yields null; valueOf matches names case-sensitively.
            type = Type.valueOf(String.valueOf(data.get("type")));
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (type == Type.LEGACY) {
            Object text = data.get("text");
            return text == null ? null : legacy(String.valueOf(text));
        }
        // Missing or non-numeric fields fall back to zero through the asX helpers instead of
        // failing.
        return new Transaction(type, String.valueOf(data.get("stock")),
                asInt(data.get("amount")), asDouble(data.get("price")),
                asDouble(data.get("profit")), asLong(data.get("time")));
    }

    /** Renders the entry as one chat line. */
    public String display() {
        if (type == Type.LEGACY) {
            return legacyText;
        }
        String when = TIME.format(Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()));
        String price = MessageUtil.formatMoney(this.price);
        // Amount is a share count in every case; SELL shows profit signed, while DIVIDEND and
        // LIQUIDATED show it as the amount paid out.
        switch (type) {
            case BUY:
                return "§7[" + when + "] §aBOUGHT §f" + amount + "x §e" + stock + " §fat " + price + "/share";
            case SELL:
                return "§7[" + when + "] §cSOLD §f" + amount + "x §e" + stock + " §fat " + price
                        + "/share §7(" + MessageUtil.formatSigned(profit) + "§7)";
            case DIVIDEND:
                return "§7[" + when + "] §bDIVIDEND §f" + MessageUtil.formatMoney(profit)
                        + " §7from §e" + stock + " §7(" + amount + " shares)";
            case LIQUIDATED:
                return "§7[" + when + "] §6DELISTED §e" + stock + " §f" + amount
                        + " shares refunded for " + MessageUtil.formatMoney(profit);
            case GRANT:
                return "§7[" + when + "] §dRECEIVED §f" + amount + "x §e" + stock + " §7(admin grant)";
            default:
                return "§7[" + when + "] " + type.name().toLowerCase(Locale.ROOT);
        }
    }

    private static double round(double value) {
        // Math.round rounds halves upward, so 0.125 gives 12.5, then 13, then 0.13, while -0.125
        // gives -12.5, then -12, then -0.12.
        return Math.round(value * 100D) / 100D;
    }

    private static int asInt(Object value) {
        // Accepts any Number type; intValue truncates, so 2.9 becomes 2, and null or non-numbers
        // give 0.
        return value instanceof Number n ? n.intValue() : 0;
    }

    private static long asLong(Object value) {
        return value instanceof Number n ? n.longValue() : 0L;
    }

    private static double asDouble(Object value) {
        return value instanceof Number n ? n.doubleValue() : 0D;
    }
}
