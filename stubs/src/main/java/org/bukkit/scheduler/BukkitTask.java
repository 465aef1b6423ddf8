// Stand-in for Bukkit's BukkitTask, not the real one: a scheduled task.
package org.bukkit.scheduler;

public interface BukkitTask {
	
	int getTaskId();
}
