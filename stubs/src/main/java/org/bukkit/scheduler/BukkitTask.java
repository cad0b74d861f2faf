// A stand-in for the Bukkit API: a task that the scheduler runs.
package org.bukkit.scheduler;

import java.util.concurrent.ScheduledFuture;

import org.bukkit.plugin.Plugin;

public class BukkitTask {
	private final int taskId;
	/**
	 * Bukkit's BukkitTask is an interface; these public fields exist only here.
	 */
	public final Plugin plugin;
	public final Runnable task;
	/** The ticks between two runs. */
	public final long period;
	public final ScheduledFuture<?> future;

	BukkitTask(int taskId, Plugin plugin, Runnable task, long period, ScheduledFuture<?> future) {
		this.taskId = taskId;
		this.plugin = plugin;
		this.task = task;
		this.period = period;
		this.future = future;
	}

	public int getTaskId() {
		return taskId;
	}
}
