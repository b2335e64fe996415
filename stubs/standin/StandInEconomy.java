/*
 * Stand-in for an economy plugin behind Vault (the part EssentialsX or similar plays): balances
 * kept in memory by player UUID, in a currency format of its own.
 */
package standin;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;

public class StandInEconomy implements Economy {

    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    public void setBalance(UUID uuid, double balance) {
        balances.put(uuid, balance);
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return balances.getOrDefault(player.getUniqueId(), 0.0);
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return getBalance(player) >= amount;
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (amount < 0) return new EconomyResponse(false, "Cannot withdraw a negative amount");
        if (balance < amount) return new EconomyResponse(false, "Insufficient funds");
        balances.put(player.getUniqueId(), balance - amount);
        return new EconomyResponse(true, null);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (amount < 0) return new EconomyResponse(false, "Cannot deposit a negative amount");
        balances.put(player.getUniqueId(), balance + amount);
        return new EconomyResponse(true, null);
    }

    @Override
    public String format(double amount) {
        // Formatting is fixed here: 1234.5 gives 1,234.50 coins, with US grouping and two
        // decimals, where a real economy plugin uses its own currency settings.
        return String.format(Locale.US, "%,.2f coins", amount);
    }
}
