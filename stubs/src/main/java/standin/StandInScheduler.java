/* Stand-in Bukkit server (stubs/, not the real Minecraft server): does the host's part for SKGift, plainly. */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Tasks by the tick they are due; tick() runs them on the calling (server) thread. */
final class StandInScheduler implements BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private long currentTick;

    private record Task(int id, Plugin owner, Runnable work, long due) implements BukkitTask {
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 0);
    }

    @Override
    public synchronized BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task scheduled = new Task(ids.incrementAndGet(), plugin, task, currentTick + Math.max(1, delay));
        tasks.add(scheduled);
        return scheduled;
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        tasks.removeIf(task -> task.owner == plugin);
    }

    synchronized long currentTick() {
        return currentTick;
    }

    /** One tick: every task now due, in the order it was scheduled. */
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            tasks.removeIf(task -> task.due <= currentTick && due.add(task));
        }
        for (Task task : due) {
            try {
                task.work.run();
            } catch (RuntimeException failure) {
                task.owner.getLogger().log(Level.WARNING, "Task #" + task.id + " threw an exception", failure);
            }
        }
    }
}
