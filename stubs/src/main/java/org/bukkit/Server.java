// A plain stand-in for the Bukkit server, which no registry serves: run in the server's folder, it
// logs to the console and to server.log, loads plugins/*.jar, runs their tasks and hands them the
// console's commands, until "stop" or the end of input.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginLoader;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final PluginLoader pluginLoader = new PluginLoader();

	public Server() {
		Bukkit.server = this;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	public PluginLoader getPluginLoader() {
		return pluginLoader;
	}

	/** Runs a command line: its first word names a command of a plugin. */
	public void dispatch(CommandSender sender, String line) {
		String[] words = line.trim().split(" +");
		JavaPlugin plugin = pluginLoader.commands.get(words[0].toLowerCase());
		if (plugin == null) {
			sender.sendMessage("Unknown command");
		} else if (!plugin.enabled) {
			// Bukkit throws a CommandException for a disabled plugin's command; this stub tells
			// the sender instead.
			sender.sendMessage(plugin.name + " is disabled.");
		} else {
			// The boolean from onCommand is dropped here, whereas Bukkit sends the command's usage
			// message when it is false.
			plugin.onCommand(sender, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length));
		}
	}

	public static void main(String[] args) throws Exception {
		// Log to the console and append to server.log, each line with its logger's name.
		System.setProperty("java.util.logging.SimpleFormatter.format", "%1$tT %4$s [%3$s] %5$s%n");
		PrintStream logFile = new PrintStream(new FileOutputStream("server.log", true), true);
		SimpleFormatter formatter = new SimpleFormatter();
		Logger root = Logger.getLogger("");
		for (Handler handler : root.getHandlers()) { root.removeHandler(handler); }
		root.addHandler(new Handler() {
			public void publish(LogRecord record) {
				String line = formatter.format(record);
				System.out.print(line);
				logFile.print(line);
			}

			public void flush() {
			}

			public void close() {
			}
		});
		Logger log = Logger.getLogger("Server");
		Server server = new Server();
		// Load and enable each plugin jar in plugins/.
		File[] jars = new File("plugins").listFiles((folder, name) -> name.endsWith(".jar"));
		for (File jar : jars == null ? new File[0] : jars) {
			server.pluginLoader.loadPlugin(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader()));
		}
		log.info("Done. Type a command, or stop.");
		// Run each console line on the main thread, the console answered in the log without colours.
		CommandSender console = message -> log.info(message.replaceAll("\u00a7.", ""));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
			String command = line;
			server.scheduler.main.submit(() -> server.dispatch(console, command)).get();
		}
		// Stop: disable every plugin, then exit.
		server.scheduler.main.submit(server.pluginLoader::disablePlugins).get();
		System.exit(0);
	}
}
