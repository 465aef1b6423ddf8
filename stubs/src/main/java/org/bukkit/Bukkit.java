// Stand-in for Bukkit's static access to the server, not the real one: the server is the stand-in's.
package org.bukkit;

import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
	
	static Server server;
	
	public static BukkitScheduler getScheduler() {
		return server.getScheduler();
	}
}
