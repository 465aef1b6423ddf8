// Stand-in for Bukkit's scheduler, not the real one: ticks of 50 ms, run for real on one thread.
package org.bukkit.scheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
	
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
	private final Map<Integer, ScheduledFuture<?>> tasks = new ConcurrentHashMap<>();
	private int nextId = 1;
	
	public synchronized int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
		tasks.put(nextId, executor.scheduleAtFixedRate(task, delay * 50, period * 50, TimeUnit.MILLISECONDS));
		return nextId++;
	}
	
	/**
	 * Unlike Bukkit's asynchronous pool, this stub runs the timer on the same single thread as
	 * sync tasks, so they never overlap.
	 */
	public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
		int taskId = scheduleSyncRepeatingTask(plugin, task, delay, period);
		return () -> taskId;
	}
	
	public void cancelTask(int taskId) {
		ScheduledFuture<?> task = tasks.remove(taskId);
		if (task != null) {
			task.cancel(false);
		}
	}
	
	public void cancelAllTasks() {
		for (Integer taskId : tasks.keySet()) {
			cancelTask(taskId);
		}
	}
	
	public void shutdown() {
		executor.shutdown();
	}
}
