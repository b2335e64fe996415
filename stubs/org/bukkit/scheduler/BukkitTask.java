/*
 * Stand-in for Paper's BukkitTask: not the real API. A scheduled task.
 */
package org.bukkit.scheduler;

public interface BukkitTask {

    void cancel();
}
