/*
 * Stand-in for Paper's BukkitScheduler: not the real API. Tasks run on the main server thread in
 * tick order as the host calls tick() (20 a second); asynchronous tasks run on other threads, and
 * each tick first waits for those still running, so a run is repeatable.
 */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

    private final class Task implements BukkitTask, Comparable<Task> {
        final Plugin plugin;
        final Runnable runnable;
        final long period;
        final long id = nextId++;
        long due;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable runnable, long due, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        public int compareTo(Task other) {
            return due != other.due ? Long.compare(due, other.due) : Long.compare(id, other.id);
        }
    }

    private final Server server;
    private final PriorityQueue<Task> queue = new PriorityQueue<>();
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Server async task");
        thread.setDaemon(true);
        return thread;
    });
    private long nextId;
    private long currentTick;
    private int asyncRunning;

    public BukkitScheduler(Server server) {
        this.server = server;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 1);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    public synchronized BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task handle = new Task(plugin, task, currentTick, -1);
        asyncRunning++;
        async.execute(() -> {
            try {
                if (!handle.cancelled) task.run();
            } catch (Throwable t) {
                report(handle, t);
            } finally {
                synchronized (this) {
                    asyncRunning--;
                    notifyAll();
                }
            }
        });
        return handle;
    }

    private synchronized BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task(plugin, runnable, currentTick + Math.max(1, delay), period);
        queue.add(task);
        return task;
    }

    public synchronized void cancelTasks(Plugin plugin) {
        // Only queued tasks are marked, so asynchronous tasks and a repeating task during its own
        // run (it is out of the queue then) are missed and go on, where a real server cancels
        // every task of the plugin.
        for (Task task : queue) {
            if (task.plugin == plugin) task.cancel();
        }
    }

    /** One server tick: waits for running async tasks, then runs the tasks now due, in order. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            // A real server never delays a tick for asynchronous tasks; here each tick first waits
            // for every running one to finish.
            while (asyncRunning > 0) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            currentTick++;
            while (!queue.isEmpty() && queue.peek().due <= currentTick) due.add(queue.poll());
        }
        for (Task task : due) {
            if (task.cancelled) continue;
            try {
                task.runnable.run();
            } catch (Throwable t) {
                report(task, t);
            }
            if (task.period > 0 && !task.cancelled) {
                synchronized (this) {
                    task.due = currentTick + task.period;
                    queue.add(task);
                }
            }
        }
    }

    private void report(Task task, Throwable t) {
        server.print("[WARNING] Task of " + task.plugin.getName() + " threw " + t);
        t.printStackTrace();
    }
}
