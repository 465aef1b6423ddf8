// Stand-in for Bukkit's FileConfiguration, not the real one: a YAML file's settings, read with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
	
	private Map<?, ?> values = Collections.emptyMap();
	
	public FileConfiguration(File file) {
		try (InputStream in = new FileInputStream(file)) {
			Object yaml = new Yaml().load(in);
			if (yaml instanceof Map) {
				values = (Map<?, ?>) yaml;
			}
		} catch (Exception e) {
			// A missing or broken file holds no settings
		}
	}
	
	// The value at path, or the default where it is missing or of another type
	private Object get(String path, Class<?> type, Object def) {
		Object value = values.get(path);
		return type.isInstance(value) ? value : def;
	}
	
	public String getString(String path, String def) {
		return (String) get(path, String.class, def);
	}
	
	public double getDouble(String path, double def) {
		return ((Number) get(path, Number.class, def)).doubleValue();
	}
	
	public int getInt(String path, int def) {
		return ((Number) get(path, Number.class, def)).intValue();
	}
	
	public boolean getBoolean(String path, boolean def) {
		return (Boolean) get(path, Boolean.class, def);
	}
}
