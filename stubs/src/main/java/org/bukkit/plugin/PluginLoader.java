// A stand-in for the Bukkit API: loads, enables and disables plugins.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class PluginLoader {
	public final List<JavaPlugin> plugins = new ArrayList<>();
	/** The plugin of each command that a plugin.yml declares. */
	public final Map<String, JavaPlugin> commands = new HashMap<>();

	/** Loads the plugin whose plugin.yml and classes the class loader holds, and enables it. */
	public JavaPlugin loadPlugin(ClassLoader loader) throws Exception {
		Map<String, Object> description;
		try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
			description = new Yaml().load(in);
		}
		// Create the main class, with its name and its data folder.
		JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.name = (String) description.get("name");
		plugin.dataFolder = new File("plugins", plugin.name);
		// Register the commands that it declares.
		Map<?, ?> declared = (Map<?, ?>) description.get("commands");
		if (declared != null) {
			for (Object command : declared.keySet()) { commands.put(command.toString().toLowerCase(), plugin); }
		}
		plugins.add(plugin);
		// Loading also enables the plugin here, and an exception from onEnable propagates; Bukkit
		// enables in a separate step and logs such errors.
		plugin.enabled = true;
		plugin.onEnable();
		return plugin;
	}

	/** Marks the plugin disabled and runs its onDisable, once. */
	public void disablePlugin(Plugin plugin) {
		JavaPlugin javaPlugin = (JavaPlugin) plugin;
		if (javaPlugin.enabled) {
			// Unlike Bukkit, disabling here leaves the plugin's scheduled tasks running.
			javaPlugin.enabled = false;
			javaPlugin.onDisable();
		}
	}

	public void disablePlugins() {
		for (JavaPlugin plugin : plugins) { disablePlugin(plugin); }
	}
}
