package com.privinia.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.DoubleFunction;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;

/**
 * Centralized helper for all player-facing text: Adventure {@link Component}s,
 * legacy {@code &}/{@code §} color codes, money/number formatting, and
 * sparkline rendering.
 *
 * <p>Component operations that throw are disabled for the rest of the run
 * and replaced by plain-text fallbacks.
 */
public final class MessageUtil {

    public static final String PREFIX = "§6§l[Invest] §r";
    private static final String LINE = "§8§m                                                    §r";

    /**
     * Cleared permanently the first time the legacy serializer throws. After
     * that every {@code c(...)} call skips the serializer and returns plain
     * text instead.
     */
    private static boolean legacyOk = true;

    /**
     * Cleared permanently the first time a rich component operation
     * ({@code decoration}, {@code clickEvent}, etc.) throws.
     * {@link #item} and {@link #clickable} consult this to fall back to the
     * plain component instead.
     */
    private static boolean richOk = true;

    private static DoubleFunction<String> moneyFormatter = null;

    private MessageUtil() {
    }

    /**
     * Sets an external currency formatter. Until one is set, or when it fails
     * or returns an empty result, {@link #formatMoney} uses the built-in
     * {@code $} format.
     */
    public static void setMoneyFormatter(DoubleFunction<String> formatter) {
        moneyFormatter = formatter;
    }

    /**
     * Builds a {@link Component} from legacy {@code §}/{@code &} color codes.
     * If {@link LegacyComponentSerializer} throws, this returns unformatted
     * plain text instead.
     */
    public static Component c(String text) {
        if (text == null) {
            return Component.empty();
        }
        String translated = translateAmpersand(text);
        if (legacyOk) {
            try {
                return LegacyComponentSerializer.legacySection().deserialize(translated);
            } catch (Throwable t) {
                legacyOk = false;
            }
        }
        return Component.text(translated);
    }

    /** {@link #c(String)} with italics forced off, for GUI item names/lore. */
    public static Component item(String text) {
        Component component = c(text);
        if (!richOk) {
            return component;
        }
        try {
            return component.decoration(TextDecoration.ITALIC, false);
        } catch (Throwable t) {
            richOk = false;
            return component;
        }
    }

    /** Builds a lore list where every line is non-italic, matching {@link #item}. */
    public static List<Component> lore(List<String> lines) {
        List<Component> out = new ArrayList<>(lines.size());
        for (String line : lines) {
            out.add(item(line));
        }
        return out;
    }

    /**
     * {@link #c(String)} that runs a command when clicked, with optional hover
     * text. Falls back to the plain component if the rich operations fail.
     */
    public static Component clickable(String text, String clickCommand, String hoverText) {
        Component component = c(text);
        if (!richOk) {
            return component;
        }
        try {
            Component rich = component.clickEvent(ClickEvent.runCommand(clickCommand));
            if (hoverText != null) {
                rich = rich.hoverEvent(HoverEvent.showText(c(hoverText)));
            }
            return rich;
        } catch (Throwable t) {
            richOk = false;
            return component;
        }
    }

    /** Concatenates components into one; returns the first one if appending fails. */
    public static Component join(Component... components) {
        if (components.length == 0) {
            return Component.empty();
        }
        try {
            Component result = Component.empty();
            for (Component component : components) {
                result = result.append(component);
            }
            return result;
        } catch (Throwable t) {
            return components[0];
        }
    }

    /** Translates {@code &} legacy color codes to {@code §}. */
    public static String translateAmpersand(String text) {
        if (text.indexOf('&') < 0) {
            return text;
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            final String codes = "0123456789abcdefklmnorABCDEFKLMNOR";
            if (ch == '&' && i + 1 < text.length() && codes.indexOf(text.charAt(i + 1)) >= 0) {
                out.append('§');
            } else {
                out.append(ch);
            }
        }
        return out.toString();
    }

    /** Sends legacy-color text without the {@link #PREFIX}. */
    public static void raw(CommandSender sender, String text) {
        sender.sendMessage(c(text));
    }

    public static void raw(CommandSender sender, Component component) {
        sender.sendMessage(component);
    }

    public static void send(CommandSender sender, String message) {
        sender.sendMessage(c(PREFIX + message));
    }

    public static void sendSuccess(CommandSender sender, String message) {
        sender.sendMessage(c(PREFIX + "§a" + message));
    }

    public static void sendError(CommandSender sender, String message) {
        sender.sendMessage(c(PREFIX + "§c" + message));
    }

    public static void sendInfo(CommandSender sender, String message) {
        sender.sendMessage(c(PREFIX + "§e" + message));
    }

    /** Labelled section header between two struck-through lines. */
    public static void sendHeader(CommandSender sender, String title) {
        sender.sendMessage(c("§8§m                    §r §6§l" + title + " §8§m                    §r"));
    }

    public static void sendDivider(CommandSender sender) {
        sender.sendMessage(c(LINE));
    }

    public static String formatMoney(double amount) {
        if (moneyFormatter != null) {
            try {
                String formatted = moneyFormatter.apply(amount);
                if (formatted != null && !formatted.isEmpty()) {
                    return formatted;
                }
            } catch (Throwable ignored) {
                // Fall through to the built-in format.
            }
        }
        return "$" + String.format(Locale.US, "%,.2f", amount);
    }

    public static String formatSigned(double amount) {
        return amount >= 0 ? "§a+" + formatMoney(amount) : "§c-" + formatMoney(Math.abs(amount));
    }

    public static String formatPercent(double ratio) {
        String color = ratio > 0 ? "§a+" : (ratio < 0 ? "§c" : "§7");
        return color + String.format(Locale.US, "%.2f%%", ratio * 100D);
    }

    /** Green up-triangle / red down-triangle / grey dash, by sign. */
    public static String priceChangeArrow(double delta) {
        return delta > 0 ? "§a▲" : (delta < 0 ? "§c▼" : "§7━");
    }

    /** Comma-grouped fixed-point number, e.g. {@code 1,234,567.89}. */
    public static String formatNumber(double value) {
        return String.format(Locale.US, "%,.2f", value);
    }

    /** "5s", "12m", "3h 14m", "2d 1h" -- no zero-padding, no leading zero fields. */
    public static String formatDuration(long totalSeconds) {
        if (totalSeconds < 60) {
            return totalSeconds + "s";
        }
        if (totalSeconds < 3600) {
            return (totalSeconds / 60) + "m";
        }
        if (totalSeconds < 86400) {
            long hours = totalSeconds / 3600;
            long minutes = (totalSeconds % 3600) / 60;
            return minutes == 0 ? hours + "h" : hours + "h " + minutes + "m";
        }
        long days = totalSeconds / 86400;
        long hours = (totalSeconds % 86400) / 3600;
        return hours == 0 ? days + "d" : days + "d " + hours + "h";
    }

    /** Block sparkline colored by trend direction: green up, red down, grey flat. */
    public static String sparkline(List<Double> prices) {
        if (prices == null || prices.isEmpty()) {
            return "";
        }
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (double price : prices) {
            min = Math.min(min, price);
            max = Math.max(max, price);
        }
        final String blocks = "▁▂▃▄▅▆▇█";
        StringBuilder sb = new StringBuilder();
        double range = max - min;
        double previous = Double.NaN;
        for (double price : prices) {
            int index = range <= 0 ? 3 : (int) Math.round(((price - min) / range) * (blocks.length() - 1));
            index = Math.max(0, Math.min(blocks.length() - 1, index));
            String color = Double.isNaN(previous) ? "§7" : (price > previous ? "§a" : (price < previous ? "§c" : "§7"));
            sb.append(color).append(blocks.charAt(index));
            previous = price;
        }
        return sb.toString();
    }

    /** Risk tier label for a volatility value. */
    public static String riskLabel(double volatility) {
        if (volatility <= 0.05) {
            return "§a■ Low Risk";
        }
        if (volatility <= 0.12) {
            return "§e■ Medium Risk";
        }
        if (volatility <= 0.20) {
            return "§c■ High Risk";
        }
        return "§4■ Extreme Risk";
    }
}
