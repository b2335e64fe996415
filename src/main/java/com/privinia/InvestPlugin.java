/*
 * Runs the virtual stock market plugin. On enable it requires a Vault economy provider, builds the
 * market, portfolio, trade, dividend and leaderboard services, loads stocks, starts the ticker,
 * and then wires up the commands and listeners. Other classes reach those services through the
 * accessors, so each one stays null until onEnable reaches it, and all but the Vault hook stay
 * null if the Vault check fails. Join and quit events load and unload player portfolios, and
 * onDisable stops the ticker and saves stocks and portfolios. The optional extras are
 * PlaceholderAPI and sounds, and a failure in either only logs a warning.
 */
package com.privinia;

import com.privinia.commands.InvestAdminCommand;
import com.privinia.commands.InvestCommand;
import com.privinia.economy.DividendService;
import com.privinia.economy.TradeService;
import com.privinia.economy.VaultHook;
import com.privinia.gui.GUIListener;
import com.privinia.hooks.InvestPlaceholders;
import com.privinia.market.MarketManager;
import com.privinia.player.Leaderboard;
import com.privinia.player.PlayerPortfolio;
import com.privinia.player.PortfolioManager;
import com.privinia.util.MessageUtil;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * InvestPlugin — virtual stock market backed by Vault.
 */
public class InvestPlugin extends JavaPlugin implements Listener {

    private VaultHook vaultHook;
    private MarketManager marketManager;
    private PortfolioManager portfolioManager;
    private TradeService tradeService;
    private DividendService dividendService;
    private Leaderboard leaderboard;

    /* Graceful degradation flags — a failed optional add-on must never break
     * the trading core. */
    private boolean soundsAvailable = true;
    /**
     * Set only by registerPlaceholders; it stays false when PlaceholderAPI is absent, when
     * register returns false, or when registering throws.
     */
    private boolean placeholdersRegistered = false;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when the data folder has none, so an existing file is
        // never overwritten.
        saveDefaultConfig();
        warnIfLegacyConfig();

        // Vault hook — the only hard dependency
        vaultHook = new VaultHook();
        // On failure the plugin disables itself and returns early, leaving every service below
        // null; this is why onDisable null-checks the managers.
        if (!vaultHook.setup()) {
            getLogger().severe("Vault not found! InvestPlugin requires Vault + an economy provider (e.g. EssentialsX).");
            getLogger().severe("Disabling plugin...");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        getLogger().info("Vault economy hooked successfully!");

        // Core services
        marketManager = new MarketManager(this);
        portfolioManager = new PortfolioManager(this);
        tradeService = new TradeService(this);
        dividendService = new DividendService(this);
        leaderboard = new Leaderboard(this);

        // Reads marketManager's settings, so it must come after marketManager is constructed.
        applyFormatter();

        marketManager.loadStocks();
        marketManager.startMarketTicker();

        // Commands
        PluginCommand investCmd = getCommand("invest");
        // getCommand returns null when the command is not declared in plugin.yml; registration is
        // then skipped instead of throwing. The same object serves as both executor and tab
        // completer.
        if (investCmd != null) {
            InvestCommand executor = new InvestCommand(this);
            investCmd.setExecutor(executor);
            investCmd.setTabCompleter(executor);
        }
        PluginCommand adminCmd = getCommand("investadmin");
        if (adminCmd != null) {
            InvestAdminCommand adminExecutor = new InvestAdminCommand(this);
            adminCmd.setExecutor(adminExecutor);
            adminCmd.setTabCompleter(adminExecutor);
        }

        // Registers this class for its own join and quit handlers.
        getServer().getPluginManager().registerEvents(this, this);
        getServer().getPluginManager().registerEvents(new GUIListener(this), this);

        // Warm up any already-online trader
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Players already online, as after a server reload, fire no join event, so their
            // portfolios are prepared here with the same steps as onPlayerJoin, minus the dividend
            // notice.
            PlayerPortfolio pf = portfolioManager.getPortfolio(p.getUniqueId());
            pf.setLastKnownName(p.getName());
            pf.touch();
        }

        // Optional integrations (never allowed to break the core)
        registerPlaceholders();
        // Waits 60 ticks, about three seconds at 20 ticks per second, before the first leaderboard
        // refresh.
        Bukkit.getScheduler().runTaskLater(this, () -> leaderboard.refreshAsync(), 60L);

        getLogger().info("InvestPlugin v" + getDescription().getVersion() + " enabled!");
        getLogger().info("Loaded " + marketManager.getAllStocks().size() + " stocks on the market.");
    }

    @Override
    public void onDisable() {
        // Null checks cover the early disable in onEnable when Vault is missing, where these
        // managers were never created.
        if (marketManager != null) {
            marketManager.stopMarketTicker();
            marketManager.saveStocks();
        }
        if (portfolioManager != null) {
            portfolioManager.saveAll();
        }
        getLogger().info("InvestPlugin disabled. All data saved.");
    }

    /** Reloads config and re-applies settings to live services. */
    public void reload() {
        // The config is reloaded first so that reloadSettings, applyFormatter and the leaderboard
        // all see the new values; applyFormatter must follow reloadSettings because it reads those
        // settings.
        reloadConfig();
        warnIfLegacyConfig();
        marketManager.reloadSettings();
        applyFormatter();
        leaderboard.refreshAsync();
    }

    private void applyFormatter() {
        // Vault's currency formatting is used only when the settings enable it and a provider is
        // hooked; otherwise the formatter is cleared with null.
        if (marketManager.getSettings().useVaultFormat() && vaultHook.isReady()) {
            MessageUtil.setMoneyFormatter(vaultHook::format);
        } else {
            MessageUtil.setMoneyFormatter(null);
        }
    }

    /** Logs a hint when an old-style config.yml without the newer sections is detected. */
    private void warnIfLegacyConfig() {
        // Only a config with the old flat key and without the new nested key counts as legacy; a
        // file with both logs nothing. This is informational only.
        if (getConfig().contains("market-update-interval") && !getConfig().contains("market.update-interval")) {
            getLogger().info("Detected a v1.0.0 config.yml — old keys still work. See the bundled config.yml "
                    + "for the new options (mean reversion, dividends, price impact, leaderboard, sounds).");
        }
    }

    private void registerPlaceholders() {
        // PlaceholderAPI is a soft dependency, so without it nothing is attempted.
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") == null) {
            return;
        }
        try {
            placeholdersRegistered = new InvestPlaceholders(this).register();
            if (placeholdersRegistered) {
                getLogger().info("PlaceholderAPI expansion registered (%invest_...%).");
            }
        } catch (Throwable t) {
            // Catching Throwable rather than Exception means errors as well as exceptions from the
            // expansion only produce a warning and never abort enabling.
            getLogger().warning("Could not register PlaceholderAPI expansion: " + t.getMessage());
        }
    }

    // ──────────────────────────────────────────────────────────────────────
    //  Player lifecycle
    // ──────────────────────────────────────────────────────────────────────

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        PlayerPortfolio portfolio = portfolioManager.getPortfolio(player.getUniqueId());
        portfolio.setLastKnownName(player.getName());
        portfolio.touch();

        // Surface the "while you were away" dividend total a moment after join.
        double unread = portfolio.claimUnreadDividends();
        if (unread > 0) {
            // The notice is sent 40 ticks after join and rechecks isOnline because the player may
            // leave within that delay.
            Bukkit.getScheduler().runTaskLater(this, () -> {
                if (player.isOnline()) {
                    MessageUtil.send(player, "\u00a7b✦ While you were away you earned \u00a7f"
                            + MessageUtil.formatMoney(unread) + " \u00a7bin dividends. \u00a77(/invest history)");
                }
            }, 40L);
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // getCached rather than getPortfolio, so a quit does not load a portfolio just to touch
        // it; null means none is cached, and unload still runs.
        PlayerPortfolio portfolio = portfolioManager.getCached(event.getPlayer().getUniqueId());
        if (portfolio != null) {
            portfolio.touch();
        }
        portfolioManager.unloadPortfolio(event.getPlayer().getUniqueId());
    }

    /** Short sound cue for buys/sells; disabled for good after the first failure. */
    public void playSound(Player player, boolean positive) {
        // Once soundsAvailable turns false it never resets until the plugin restarts, while the
        // sounds setting is checked on every call.
        if (!soundsAvailable || !marketManager.getSettings().sounds()) {
            return;
        }
        try {
            // A positive cue is the orb pickup at pitch 1.4 and a negative one the note block bass
            // at pitch 0.7, both at volume 0.6.
            String key = positive ? "entity.experience_orb.pickup" : "block.note_block.bass";
            float pitch = positive ? 1.4f : 0.7f;
            player.playSound(Sound.sound(Key.key(key), Sound.Source.MASTER, 0.6f, pitch));
        } catch (Throwable t) {
            soundsAvailable = false;
            getLogger().warning("Sound feedback disabled (" + t.getClass().getSimpleName() + ").");
        }
    }

    // ──────────────────────────────────────────────────────────────────────
    //  Accessors
    // ──────────────────────────────────────────────────────────────────────

    public VaultHook getVaultHook() { return vaultHook; }
    public MarketManager getMarketManager() { return marketManager; }
    public PortfolioManager getPortfolioManager() { return portfolioManager; }
    public TradeService getTradeService() { return tradeService; }
    public DividendService getDividendService() { return dividendService; }
    public Leaderboard getLeaderboard() { return leaderboard; }

    public boolean isPlaceholdersRegistered() { return placeholdersRegistered; }
}
