// Stand-in for Bukkit's scheduler, not the real API: runTask runs on the one server thread, which
// also fires events and runs commands; async tasks and timers run on a pool (a tick is 50 ms).
package org.bukkit.scheduler;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private final ExecutorService main = Executors.newSingleThreadExecutor(r -> daemon(r, "Server thread"));
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(2, r -> daemon(r, "Async task"));

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    public void runTask(JavaPlugin plugin, Runnable task) { main.execute(task); }

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) { async.execute(task); }

    public void runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delay, long period) {
        async.scheduleAtFixedRate(task, delay * 50, period * 50, TimeUnit.MILLISECONDS);
    }

    /** Runs the task on the server thread after what is queued there, and waits for it. */
    public void runAndWait(Runnable task) {
        try {
            main.submit(task).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
        }
    }

    public void shutdown() {
        main.shutdown();
        async.shutdownNow();
    }
}
