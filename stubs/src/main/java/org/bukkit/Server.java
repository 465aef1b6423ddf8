// Stand-in for a Bukkit server, not the real one: it logs to server.log, loads and disables plugins/*.jar
// and passes them the commands typed on the console until "stop".
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
	
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final List<JavaPlugin> plugins = new ArrayList<>();
	private final Map<String, JavaPlugin> commands = new HashMap<>();
	private final FileHandler logHandler = new FileHandler("server.log", true);
	
	// The console log goes to server.log
	public Server() throws IOException {
		Bukkit.server = this;
		logHandler.setFormatter(new SimpleFormatter());
		Logger.getLogger("").addHandler(logHandler);
	}
	
	public BukkitScheduler getScheduler() {
		return scheduler;
	}
	
	// Loads a plug-in's jar (or folder of classes) by its plugin.yml and enables it
	public void load(File jar) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, getClass().getClassLoader());
		Map<String, Object> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
		JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader).newInstance();
		plugin.init(this, (String) description.get("name"));
		plugins.add(plugin);
		for (Object command : ((Map<?, ?>) description.get("commands")).keySet()) {
			commands.put(command.toString(), plugin);
		}
		plugin.setEnabled(true);
	}
	
	// Passes a typed line to the enabled plug-in whose command it is
	public void dispatch(String line, CommandSender sender) {
		String[] words = line.trim().split(" +");
		JavaPlugin plugin = commands.get(words[0]);
		if (plugin == null || !plugin.isEnabled()) {
			sender.sendMessage("Unknown command");
		} else {
			plugin.onCommand(sender, () -> words[0], words[0], Arrays.copyOfRange(words, 1, words.length));
		}
	}
	
	public void disablePlugin(Plugin plugin) {
		((JavaPlugin) plugin).setEnabled(false);
	}
	
	// Disables every plug-in, then ends the scheduler and the log
	public void stop() {
		for (JavaPlugin plugin : plugins) {
			disablePlugin(plugin);
		}
		scheduler.shutdown();
		Logger.getLogger("").removeHandler(logHandler);
		logHandler.close();
	}
	
	public static void main(String[] args) throws Exception {
		Server server = new Server();
		for (File jar : new File("plugins").listFiles()) {
			if (jar.getName().endsWith(".jar")) {
				server.load(jar);
			}
		}
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = console.readLine()) != null && !line.trim().equals("stop")) {
			server.dispatch(line, System.out::println);
		}
		server.stop();
	}
}
