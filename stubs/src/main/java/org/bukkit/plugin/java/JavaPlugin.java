// Stand-in for Bukkit's JavaPlugin, not the real one: the base of a plug-in's main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
	
	private Server server;
	private Logger logger;
	private File configFile;
	private FileConfiguration config;
	private boolean enabled;
	
	// The server hands on itself and the name from plugin.yml
	public void init(Server server, String name) {
		this.server = server;
		logger = Logger.getLogger(name);
		configFile = new File("plugins/" + name, "config.yml");
	}
	
	public Server getServer() {
		return server;
	}
	
	public Logger getLogger() {
		return logger;
	}
	
	// The server loads the plug-ins, so it is their loader
	public Server getPluginLoader() {
		return server;
	}
	
	public FileConfiguration getConfig() {
		if (config == null) {
			reloadConfig();
		}
		return config;
	}
	
	public void reloadConfig() {
		config = new FileConfiguration(configFile);
	}
	
	// Writes the config.yml bundled in the plug-in's jar when none is there yet
	public void saveDefaultConfig() {
		if (configFile.exists()) {
			return;
		}
		configFile.getParentFile().mkdirs();
		try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
			Files.copy(in, configFile.toPath());
		} catch (IOException e) {
			logger.severe(e.toString());
		}
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	// Runs onEnable or onDisable on a change
	public void setEnabled(boolean enabled) {
		if (this.enabled != enabled) {
			this.enabled = enabled;
			if (enabled) {
				onEnable();
			} else {
				onDisable();
			}
		}
	}
	
	public abstract void onEnable();
	
	public abstract void onDisable();
	
	public abstract boolean onCommand(CommandSender sender, Command cmd, String label, String[] args);
}
