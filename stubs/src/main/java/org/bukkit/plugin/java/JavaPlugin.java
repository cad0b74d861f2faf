// A stand-in for the Bukkit API: the base of a plugin, with its logger and config.yml.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginLoader;

public abstract class JavaPlugin implements Plugin {
	/** The name from plugin.yml and the folder of its files, set by the plugin loader. */
	public String name;
	public File dataFolder;
	/** Set by the plugin loader while the plugin is enabled. */
	public boolean enabled;
	private FileConfiguration config;

	public void onEnable() {
	}

	public void onDisable() {
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}

	public Server getServer() {
		return Bukkit.getServer();
	}

	public PluginLoader getPluginLoader() {
		return getServer().getPluginLoader();
	}

	/** The logger whose lines carry the plugin's name. */
	public Logger getLogger() {
		return Logger.getLogger(name);
	}

	/** Copies config.yml out of the plugin's jar when the plugin's folder has none. */
	public void saveDefaultConfig() {
		File file = new File(dataFolder, "config.yml");
		if (file.exists()) { return; }
		dataFolder.mkdirs();
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
			Files.copy(in, file.toPath());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public FileConfiguration getConfig() {
		if (config == null) { reloadConfig(); }
		return config;
	}

	public void reloadConfig() {
		// Unlike Bukkit, no jar config.yml is set as defaults, so a missing key falls back only to
		// the def each getter is given.
		config = new FileConfiguration(new File(dataFolder, "config.yml"));
	}
}
