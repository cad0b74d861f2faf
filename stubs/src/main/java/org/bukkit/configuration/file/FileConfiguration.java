// A stand-in for the Bukkit API: a plugin's config.yml, read with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
	private Map<?, ?> values = new HashMap<>();

	public FileConfiguration(File file) {
		// A missing, unreadable or empty file holds no keys.
		try (Reader in = new FileReader(file)) {
			Map<?, ?> read = new Yaml().load(in);
			if (read != null) { values = read; }
		} catch (IOException e) {
			System.err.println("Cannot load " + file + ": " + e);
		}
	}

	/** The value of the key, or def where the key is missing or of another type. */
	private <T> T get(String key, Class<T> type, T def) {
		Object value = values.get(key);
		// Only top-level keys match here; Bukkit also reads dotted paths, takes any number for
		// getInt and any value's text for getString.
		return type.isInstance(value) ? type.cast(value) : def;
	}

	public String getString(String key, String def) {
		return get(key, String.class, def);
	}

	public int getInt(String key, int def) {
		return get(key, Integer.class, def);
	}

	public double getDouble(String key, double def) {
		return get(key, Number.class, def).doubleValue();
	}

	public boolean getBoolean(String key, boolean def) {
		return get(key, Boolean.class, def);
	}
}
