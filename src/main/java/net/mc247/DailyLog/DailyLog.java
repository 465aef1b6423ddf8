/*
 * Copies the server log file into a timestamped file under the plugin's archive folder, either
 * plain or zipped, and then empties the log. Archiving can be triggered by a daily run at a set
 * hour, a repeating size check, the plugin being disabled, or the dlarchive command.
 * getConfigValues fills the flag and limit fields that every trigger reads, so onEnable loads them
 * before any task is scheduled. dlreload rereads them and replaces the daily task. archiveLog is
 * synchronized, so the async size timer and main-thread triggers cannot copy or truncate the log
 * at the same time.
 */
package net.mc247.DailyLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class DailyLog extends JavaPlugin {
	
	/**
	 * Must equal the "version" key in config.yml exactly, or getConfigValues fails and the plugin
	 * disables itself.
	 */
	private String configVersion = "0.1B";
	
	private File logFile;
	
	/**
	 * -1 means no daily task is scheduled; dlreload checks this before cancelling.
	 */
	private int archiveTaskID = -1;
	private BukkitTask timerTaskBT;
	
	private int archiveTime;
	private boolean enabledTime;
	
	/**
	 * In kilobytes, compared against the log length divided by 1024.
	 */
	private double maxSize;
	private boolean enabledSize;
	
	private boolean enabledUnload;
	
	private boolean enabledZip;
	
	/**
	 * Shared copy buffer, used only inside the synchronized archiveLog.
	 */
	private byte[] buf = new byte[1024];
	
	/**
	 * Resolved relative to the server's working directory.
	 */
	protected String logFileName = "server.log";
	
	// Returns the date and time (YYYY-MM-DD-HHMMSS) in a string
	public String getDateTime() {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HHmmss");
        Date date = new Date();
        return dateFormat.format(date);
	}
	
	public void onDisable() {
		
		// Archive on unload if enabled in config
		if (enabledUnload) {
			// Runs before the tasks are cancelled, on the thread disabling the plugin.
			archiveLog();
		}
		
		// Cancel all scheduled tasks
		getServer().getScheduler().cancelAllTasks();
		
		getLogger().info("DailyLog disabled.");
	}
	
	public void onEnable() {
		
		saveDefaultConfig();
		
		// An invalid config disables the plugin before any folder or task is created.
		if (!getConfigValues()) {
			getPluginLoader().disablePlugin(this);
			return;
		}
		File arcDir = new File("plugins/DailyLog/archive/");
		logFile = new File(logFileName);
		
		if (!arcDir.exists()) {
			// mkdir creates only the last folder, so its parent folder must already exist.
			arcDir.mkdir();
		}
		
		// If time-based archiving is enabled, create the task and schedule it for the planned time
		if (enabledTime) {
			scheduleTask();
			getLogger().info("Scheduled archive time for hour " + archiveTime + ".");
		}
		
		// Create the repeating task to check the log file size
		timerTaskBT = getServer().getScheduler()
			.runTaskTimerAsynchronously(this, new Runnable() {

				// The timer is always created, and the flag is checked on each run, so dlreload
				// can switch size archiving on or off without rescheduling. 1500 ticks is 75
				// seconds at 20 ticks per second.
				public void run() {
					// Check to see if size-based archiving is enabled
					if (enabledSize) {
						runTask();
					}
				}
			}, 0L, 1500L);
		
		if (enabledSize) {
			getLogger().info("Set maximum log size to " + maxSize + " kb [ID " + timerTaskBT.getTaskId() + "].");
		}
		
		if (enabledUnload) {
			getLogger().info("Enabled archiving on plugin unload.");
		}
		
		getLogger().info("DailyLog enabled.");
		
	}
	
	private void scheduleTask() {
		// The ID is stored so dlreload can cancel this task.
		archiveTaskID = scheduleRepeatAtTime(this, new Runnable() {

			public void run() {
				archiveLog();
			}
		}, archiveTime);
	}
	
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		if (cmd.getName().equalsIgnoreCase("dlarchive")) {
			// Run the archive task directly
			sender.sendMessage(ChatColor.RED + "[DailyLog] " + ChatColor.AQUA + (archiveLog() ? "Log File Archived." : "Log Not Archived."));
			return true;
		} else if (cmd.getName().equalsIgnoreCase("dlreload")) {
			// Reload the configuration file and values
			reloadConfig();
			// If the reloaded config is invalid, the plugin is disabled; onDisable then uses the
			// flags still set from the previous load.
			if (!getConfigValues()) {
				getPluginLoader().disablePlugin(this);
				return true;
			}
			
			// Cancel the old archive task if it is running
			if (archiveTaskID != -1) {
				getServer().getScheduler().cancelTask(archiveTaskID);
				archiveTaskID = -1;
			}
			
			// Schedule the new archive task if enabled
			if (enabledTime) {
				scheduleTask();
				sender.sendMessage(ChatColor.RED + "[DailyLog] " + ChatColor.AQUA + "Scheduled archive time for hour "
						+ archiveTime + ".");
			}
			
			if (enabledSize) {
				sender.sendMessage(ChatColor.RED + "[DailyLog] " + ChatColor.AQUA + "Set maximum log size to "
						+ maxSize + " kb.");
			}
			
			if (enabledUnload) {
				sender.sendMessage(ChatColor.RED + "[DailyLog] " + ChatColor.AQUA + "Enabled archiving on plugin unload.");
			}
			
			sender.sendMessage(ChatColor.RED + "[DailyLog] " + ChatColor.AQUA + "Configuration reloaded.");
			return true;
		}
		return false;
	}
	
	// Runs every 1500 ticks to check the file size
	protected void runTask() {
		if (logFile.exists()) {
			// Integer division rounds down, so with maxSize 5000 a 5,121,023-byte file gives 5000
			// and is kept, and archiving starts at 5,121,024 bytes (5001).
			long fileSize = logFile.length() / 1024;
			// Check to see if the file size is greater than the maximum
			if (fileSize > maxSize) {
				// Archive the log file
				archiveLog();
			}
		}
	}
	
	public static int scheduleRepeatAtTime(Plugin plugin, Runnable task, int hour) {
		Calendar cal = Calendar.getInstance();
		long now = cal.getTimeInMillis();
		// With hour 3, the run is today at 03:00 if it is now 02:59, but tomorrow at 03:00 if it
		// is now 03:10 or 14:20.
		if (cal.get(Calendar.HOUR_OF_DAY) >= hour) {
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		long offset = cal.getTimeInMillis() - now;
		// Converts milliseconds to ticks at 50 ms per tick, which assumes 20 ticks per second.
		long ticks = offset / 50;
		// 1728000 ticks is 24 h × 3600 s × 20 ticks, so the task repeats daily.
		return Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, task, ticks, 1728000L);
	}
	
	// Archives the log file, zipping it if enabled, then wipes it
	private synchronized boolean archiveLog() {
		// Logged before copying so this line ends the archive; LOG START is logged after
		// truncation so it opens the new log.
		getLogger().info("<< LOG END >>");
		try {
			if (enabledZip) {
				// Set the new log name
				String logExt = ".zip";
				
				// Closed through the zip stream that wraps it in the try-with-resources below.
				OutputStream thisOut = new FileOutputStream(new File("plugins/DailyLog/archive/" + getDateTime() + logExt));
				BufferedOutputStream bufOut = new BufferedOutputStream(thisOut);
				try (ZipOutputStream zipstream = new ZipOutputStream(bufOut);
						FileInputStream in = new FileInputStream(new File(logFileName))) {
					// The single zip entry takes the log's file name.
					ZipEntry zipInput = new ZipEntry(logFileName);
					zipstream.putNextEntry(zipInput);
					
					int len;
					while ((len = in.read(buf)) > 0) {
						zipstream.write(buf, 0, len);
					}
					zipstream.closeEntry();
				}
				
				// Wipe the old log file
				File logFile = new File(logFileName);
				// A FileWriter opened without append truncates the log to zero length; closing the
				// PrintWriter closes it.
				FileWriter outFile = new FileWriter(logFile);
				PrintWriter out = new PrintWriter(outFile);
				out.close();
				
				getLogger().info("<< LOG START >>");
			} else {
				String logExt = ".log";

				try (OutputStream thisOut = new FileOutputStream(new File("plugins/DailyLog/archive/" + getDateTime() + logExt));
						FileInputStream in = new FileInputStream(new File(logFileName))) {
					int len;
					while ((len = in.read(buf)) > 0) {
						thisOut.write(buf, 0, len);
					}
				}

				// Wipe the old log file
				File logFile = new File(logFileName);
				FileWriter outFile = new FileWriter(logFile);
				PrintWriter out = new PrintWriter(outFile);
				out.close();

				getLogger().info("<< LOG START >>");
			}
			return true;
		} catch (Error e) {
			System.err.println("[DailyLog] << LOG ARCHIVE ERROR >>");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	private boolean getConfigValues() {
		// Check config version
		if (!getConfig().getString("version","invalid").equals(configVersion)) {
			System.err.println("[DailyLog] ERROR: The config.yml is invalid or needs to be updated! " + 
			"Delete config.yml from the plugin folder and restart server.");
			return false;
		}
		// Falls back to 5000 kb when the key is missing or the value is below 1.
		maxSize = getConfig().getDouble("sizeMax", 5000);
		if (maxSize < 1) {
			maxSize = 5000;
		}
		enabledSize = getConfig().getBoolean("sizeEnabled", false);
		
		archiveTime = getConfig().getInt("timeArchive", 0);
		// An hour outside 0–23 falls back to midnight.
		if ((archiveTime < 0) || (archiveTime > 23)) {
			archiveTime = 0;
		}
		enabledTime = getConfig().getBoolean("timeEnabled", false);
		
		enabledUnload = getConfig().getBoolean("unloadEnabled", false);
		
		enabledZip = getConfig().getBoolean("zipEnabled", false);
		
		return true;
	}
}
