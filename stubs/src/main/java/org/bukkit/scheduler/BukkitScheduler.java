// A stand-in for the Bukkit API: the server's scheduler, in ticks of 50 ms.
package org.bukkit.scheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
	/** The server's main thread: sync tasks and console commands run on it one at a time. */
	public final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor();
	/** The threads of the async tasks. */
	private final ScheduledExecutorService async = Executors.newScheduledThreadPool(2);
	/** Every task that is not cancelled, by its id. */
	public final Map<Integer, BukkitTask> tasks = new ConcurrentHashMap<>();
	private int nextId = 1;

	public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
		return schedule(main, plugin, task, delay, period).getTaskId();
	}

	public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
		return schedule(async, plugin, task, delay, period);
	}

	/**
	 * A task that throws stops repeating here, with no log line; Bukkit logs the error and runs
	 * the task again.
	 */
	private synchronized BukkitTask schedule(ScheduledExecutorService thread, Plugin plugin, Runnable task, long delay, long period) {
		// A tick is 50 ms.
		BukkitTask scheduled = new BukkitTask(nextId++, plugin, task, period,
				thread.scheduleAtFixedRate(task, delay * 50, period * 50, TimeUnit.MILLISECONDS));
		tasks.put(scheduled.getTaskId(), scheduled);
		return scheduled;
	}

	public void cancelTask(int taskId) {
		BukkitTask task = tasks.remove(taskId);
		if (task != null) { task.future.cancel(false); }
	}

	public void cancelTasks(Plugin plugin) {
		for (BukkitTask task : tasks.values()) {
			if (task.plugin == plugin) { cancelTask(task.getTaskId()); }
		}
	}
}
