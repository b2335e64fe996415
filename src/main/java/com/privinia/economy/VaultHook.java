package com.privinia.economy;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Thin wrapper around Vault's {@link Economy}. A rejected transaction is
 * reported as {@code false} with the reason kept in {@link #getLastError()},
 * so callers can react gracefully.
 */
public class VaultHook {

    private Economy economy;
    private String lastError = "";

    /**
     * Locates the economy provider registered by a Vault-compatible plugin.
     *
     * @return true if an economy provider was found and can be used
     */
    public boolean setup() {
        if (Bukkit.getPluginManager().getPlugin("Vault") == null) {
            return false;
        }
        RegisteredServiceProvider<Economy> rsp =
                Bukkit.getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            return false;
        }
        economy = rsp.getProvider();
        return economy != null;
    }

    /** @return true if an economy provider is available */
    public boolean isReady() {
        return economy != null;
    }

    /** @return the player's current balance */
    public double getBalance(OfflinePlayer player) {
        return economy.getBalance(player);
    }

    public boolean has(OfflinePlayer player, double amount) {
        return economy.has(player, amount);
    }

    /**
     * Withdraws {@code amount}, returning {@code false} if the provider
     * rejects it (e.g. insufficient funds).
     *
     * @param player the account to debit
     * @param amount the amount to withdraw; zero or less is a no-op
     * @return true if the withdrawal succeeded
     */
    public boolean withdraw(OfflinePlayer player, double amount) {
        if (amount <= 0) return true;
        return record(economy.withdrawPlayer(player, amount));
    }

    /**
     * Deposits {@code amount}, returning {@code false} if the provider
     * rejects it.
     */
    public boolean deposit(OfflinePlayer player, double amount) {
        if (amount <= 0) return true;
        return record(economy.depositPlayer(player, amount));
    }

    private boolean record(EconomyResponse response) {
        if (response == null) {
            lastError = "no response from economy";
            return false;
        }
        if (response.transactionSuccess()) {
            lastError = "";
            return true;
        }
        // Reading the provider's error message is best-effort.
        String message = null;
        try {
            message = response.errorMessage;
        } catch (Throwable ignored) {
        }
        lastError = (message == null || message.isEmpty()) ? "economy rejected the transaction" : message;
        return false;
    }

    /**
     * @return the reason the last transaction failed, or an empty string if
     *         it succeeded
     */
    public String getLastError() {
        return lastError;
    }

    /** @return the currency-formatted representation of {@code amount} */
    public String format(double amount) {
        return economy.format(amount);
    }
}
