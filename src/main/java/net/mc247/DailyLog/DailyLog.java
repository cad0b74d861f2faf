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
import java.util.GregorianCalendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * This plugin archives the server log into plugins/DailyLog/archive, triggered by size, by hour of
 * day, on unload or by command, and it purges old archives.
 */
public class DailyLog extends JavaPlugin {

	/** The version of the config.yml file, used to check if the current file is out of date & reject it. */
	private String configVersion = "1.5R";
	/** The logfile to archive. */
	private File logFileObject;
	/** The bukkit task ID to store the archive task. */
	private int archiveTaskID = -1;
	/** The bukkit task that checks the log size. */
	private BukkitTask timerTaskBT;
	private boolean enabledSize, enabledTime, enabledUnload, enabledZip;
	private double maxSize;
	private int archiveTime, repeatTime, retentionDays;
	/**
	 * This buffer is shared by every archiveLog call, in both the zip and plain copy paths.
	 */
	private byte[] bufferFile = new byte[1024];
	protected String logName = "server.log"; // The logfile to archive.

	/**
	 * Gets the current date and time.
	 * @return the date in the yyyy-MM-dd-HHmmss format.
	 */
	public String getDateTime() {
		// eg. 2011-01-01-183918
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HHmmss");
		Date date = new Date();
		return dateFormat.format(date);
	}

	// get plugin attempting to disable.
	public void onDisable() {
		// The archive must happen before cancelTasks, while the plugin is still enabled.
		if(enabledUnload) { archiveLog(); }
		getServer().getScheduler().cancelTasks(this);
		getLogger().info("DailyLog disabled.");
	}

	// get plugin attempting to enable.
	public void onEnable() {
		// If the config does not exist, create new one using the defaults.
		saveDefaultConfig();
		// Process the configuration file and store in variables.
		if(!getConfigValues()) {
			// reject if returns false. something is wrong in the config.
			getPluginLoader().disablePlugin(this); // disable.
			// Returning here leaves no tasks scheduled from an invalid config.
			return;
		}
		// Folder to save archived log files in. defaults, plugins/DailyLog/archive
		File arcDir = new File("plugins/DailyLog/archive/");
		// Set object to server log file (usually server.log) location.
		logFileObject = new File(logName);
		// If the server home archive folder does not exist, create it.
		if(!arcDir.exists()) { arcDir.mkdir(); }

		// If timer enabled, schedule archive task & enable timer async task.
		if(enabledTime) {
			scheduleTask();
			getLogger().info("Scheduled archive time for hour " + archiveTime + ".");
		}

		// run an asnynchronous task to check the size of the log and archive if necessary.
		timerTaskBT = getServer().getScheduler().runTaskTimerAsynchronously(this, new Runnable() {
			public void run() {
				if(enabledSize) { runTask(); }
			}
		}, 0L, 1500L);
		if(enabledSize) { getLogger().info("Set maximum log size to " + maxSize + " kb [ID " + timerTaskBT.getTaskId() + "]."); }
		// If on unload archive enabled, log.
		if(enabledUnload) { getLogger().info("Enabled archiving on plugin unload."); }
		if(retentionDays > 0) { getLogger().info("Saving log files for " + retentionDays + " days."); }
		// Log plugin enabled "successfully".
		getLogger().info("DailyLog enabled.");
	}

	/**
	 * schedules the automatic archive task to the specified time.
	 */
	private void scheduleTask() {
		// The ID is kept so that /dlreload can cancel this task before scheduling a new one.
		archiveTaskID = scheduleRepeatAtTime(this, new Runnable() {
			public void run() { archiveLog(); }
		}, archiveTime, repeatTime);
	}

	/**
	 * Commands.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		// Check if player entered command /dlarchive AND archive command is listed in plugin.yml.
		if(cmd.getName().equalsIgnoreCase("dlarchive")) {
			// archive log file, and tell the sender if that failed.
			if(!archiveLog()) {
				sender.sendMessage(ChatColor.RED + "[DailyLog] " + ChatColor.AQUA + "Log File Archive failed, see the server log.");
				return true;
			}
			sender.sendMessage(ChatColor.RED + "[DailyLog] " + ChatColor.AQUA + "Log File Archived.");
			return true;

		// Check if player entered command /dlreload AND reload command is listed in plugin.yml.
		} else if(cmd.getName().equalsIgnoreCase("dlreload")) {
			// Let bukkit reload config first.
			reloadConfig();
			// Process the configuration file and store in variables.
			if(!getConfigValues()) {
				// reject if returns false. something is wrong in the config.
				getPluginLoader().disablePlugin(this); // disable.
				// This returns true even though the plugin is now disabled, so Bukkit does not
				// print the command usage.
				return true;
			}
			// If the archive task exists, cancel it first.
			if(archiveTaskID != -1) { getServer().getScheduler().cancelTask(archiveTaskID); archiveTaskID = -1; }

			// If timer enabled (archive at a specific time) then schedule task.
			if(enabledTime) {
				scheduleTask();
				sender.sendMessage(ChatColor.RED + "[DailyLog] " + ChatColor.AQUA + "Scheduled archive time for hour "
						+ archiveTime + " and repeating every " + repeatTime + " hours.");
			}
			// If size enabled, report the maximum size.
			if(enabledSize) {
				sender.sendMessage(ChatColor.RED + "[DailyLog] " + ChatColor.AQUA + "Set maximum log size to " + maxSize + " kb.");
			}
			// If on unload archive enabled, log.
			if(enabledUnload) {
				sender.sendMessage(ChatColor.RED + "[DailyLog] " + ChatColor.AQUA + "Enabled archiving on plugin unload.");
			}
			// if retention enabled, log.
			if(retentionDays > 0) {
				sender.sendMessage(ChatColor.RED + "[DailyLog] " + ChatColor.AQUA + "Saving log files for " + retentionDays + " days.");
			}
			// Log plugin successfully reloaded.
			sender.sendMessage(ChatColor.RED + "[DailyLog] " + ChatColor.AQUA + "Configuration reloaded.");
			return true;
		} else {
			// if command is not listed above, return false.
			return false;
		}
	}

	/**
	 * This is called from the asynchronous timer, not the main server thread. It holds the plugin's
	 * lock, as archiveLog does, so the size is checked and archived while no other archive runs.
	 */
	protected synchronized void runTask() {
		// If file exists (should)
		if(logFileObject.exists()) {
			// Get size of file (convert to KB & store as long (integer) because no decimals needed).
			long fileSize = logFileObject.length() / 1024;
			// If the size is larger than specified (log file), archive it.
			if((fileSize > maxSize)) { archiveLog(); }
		}
	}

	/**
	 * Schedules the specified runnable to execute at a specific hour and repeat ever x hours thereafter.
	 * @param plugin The plugin scheduling the runnable.
	 * @param task The runnable to execute at the given hour and every repeat hours thereafter.
	 * @param hour the hour after midnight to start task.
	 * @param repeat the number of hours to repeat task.
	 * @return Bukkit TaskId of runnable.
	 */
	public static int scheduleRepeatAtTime(Plugin plugin, Runnable task, int hour, int repeat) {
		Calendar cal = Calendar.getInstance();
		long now = cal.getTimeInMillis();
		// If the target hour has already started today, the first run moves to tomorrow. At 14:30
		// with hour 14, it first runs at 14:00 the next day, so the offset is always positive.
		if (cal.get(Calendar.HOUR_OF_DAY) >= hour) {
			cal.add(Calendar.DATE, 1);
		}
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// This is the milliseconds until the first run. For example, at 13:20 with hour 14, it is
		// 2,400,000 ms.
		long offset = cal.getTimeInMillis() - now;
		// Bukkit runs 20 ticks per second, so one tick is 50 ms; for example, an offset of 90
		// minutes (5,400,000 ms) gives a delay of 108,000 ticks.
		long ticks = offset / 50;
		// This converts hours to ticks at 72,000 per hour, so 24 hours gives 1,728,000. The
		// product stays within int range because repeat is kept between 1 and 24 by
		// getConfigValues.
		long period = repeat * 60 * 60 * 20;
		return Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, task, ticks, period);
	}

	/**
	 * Delete old logs from cfg ret & archive server.log.
	 * @return false if the log could not be archived.
	 */
	private synchronized boolean archiveLog() {
		// A retention of zero or less turns off purging of old archives.
		if(retentionDays > 0) {
			// define the files to be purged.
			File directory = new File("plugins/DailyLog/archive");
			// if directory exists
			if(directory.exists()) {
				// directory listing!
				File[] listFiles = directory.listFiles();
				// Find the purge time
				Calendar cal = GregorianCalendar.getInstance();
				// The cutoff is now minus retentionDays. With 7 days, every file in the archive
				// folder last modified more than 7 days ago is deleted, whatever its name.
				cal.add(Calendar.DAY_OF_YEAR, -retentionDays);
				Date purgeTime = cal.getTime();
				// Find files to purge
				for(File listFile: listFiles) {
					Date myDate = new Date(listFile.lastModified());
					// If the lastmodified date in before the purgetime
					if(myDate.before(purgeTime)) {
						// if they aren't deleted...
						if(!listFile.delete()) {
							System.err.println("[DailyLog] Unable to delete file: " + listFile);
						} else {
							getLogger().info("Deleted file: " + listFile);
						}
					}
				}
			} else { System.err.println("[DailyLog] Files were not deleted, directory plugins/DailyLog/archive does'nt exist!"); }
		}
		// These markers are logged around the copy and the truncation of the log.
		getLogger().info("<< LOG END >>");
		try {
			if(enabledZip) { // if zipping.
				String logExt = ".zip";
				// Declare output stream (zip)
				OutputStream thisOut = new FileOutputStream(new File("plugins/DailyLog/archive/" + getDateTime() + logExt));
				// Now a buffered output stream.
				BufferedOutputStream bufferOut = new BufferedOutputStream(thisOut);
				// Zip output stream.
				ZipOutputStream zipFileStream = new ZipOutputStream(bufferOut);
				// setup the zip entry.
				ZipEntry zipFileInput = new ZipEntry(logName);
				// put the entry into the zipfile stream.
				zipFileStream.putNextEntry(zipFileInput);
				// input stream (server log to be archived).
				FileInputStream in = new FileInputStream(new File(logName));
				// int to contain how many chars are getting read / written.
				int len;
				// while in (log) reads something to buffer (greater than 0), write this to stream.
				while((len = in.read(bufferFile)) > 0) {
					// Only len bytes are written, because the last read can fill just part of the
					// buffer.
					zipFileStream.write(bufferFile, 0, len);
				}
				// When done reading log to zip, close the zip entry.
				zipFileStream.closeEntry();
				// Also close the zipped file stream itself.
				zipFileStream.close();
				// Close log file input stream;
				in.close();
			} else { // if not zipping.
				String logExt = ".log";
				// Declare output stream (log)
				OutputStream thisOut = new FileOutputStream(new File("plugins/DailyLog/archive/" + getDateTime() + logExt));
				// input stream (server log to be archived).
				FileInputStream in = new FileInputStream(new File(logName));
				// int to contain how many chars are getting read / written.
				int len;
				// while in (log) reads something to buffer (greater than 0), write this to stream.
				while((len = in.read(bufferFile)) > 0) {
					thisOut.write(bufferFile, 0, len);
				}
				// Close log file output stream;
				thisOut.close();
				// Close log file input stream;
				in.close();
			}
			// create new filewriter to write / create empty version of log.
			File logFileObject = new File(logName);
			// A FileWriter without append truncates the log. Closing it with nothing written
			// leaves an empty log in place of the one just copied.
			FileWriter outFile = new FileWriter(logFileObject);
			PrintWriter out = new PrintWriter(outFile);
			out.close();
			getLogger().info("<< LOG START >>");
			return true;
		} catch (Error error) {
			// catch any error & report it.
			System.err.println("[DailyLog] << LOG ARCHIVE ERROR >>");
		} catch (IOException e) {
			// catch any unexpected IO error.
			e.printStackTrace();
		}
		// The log was not archived.
		return false;
	}

	/**
	 * Gets values from config & stores in variables.
	 */
	private boolean getConfigValues() {
		// Check if the config version is set & matches the current version, continue, else disable plugin.
		if(!getConfig().getString("version", "invalid").equals(configVersion)) {
			// A missing version key reads as "invalid", so it also fails this check and the plugin
			// is disabled.
			System.err.println("[DailyLog] ERROR: The config.yml is invalid or needs to be updated! Delete config.yml from the plugin folder and restart server.");
			return false;
		}
		// Get maximum server log size (KB) from config. (Default 5MB)
		maxSize = getConfig().getDouble("sizeMax", 5000.0);
		// Check it it's less than 1 (if so, then the value is incorrect)
		if(maxSize < 1) { maxSize = 5000.0; } // set to default.
		// Store if the auto archive by size feature is enabled.
		enabledSize = getConfig().getBoolean("sizeEnabled", false);
		// store the specified time (hour) to schedule archive task.
		archiveTime = getConfig().getInt("timeArchive", 0);
		// If hour is less than 0 OR more than 23 (invalid), set to default (0).
		if(archiveTime < 0 | archiveTime > 23) { archiveTime = 0; }
		// Get repeat period
		repeatTime = getConfig().getInt("timeRepeat", 24);
		// if less than 1 or more than 24, set to default (24)
		if (repeatTime < 1 | repeatTime > 24) { repeatTime = 24; }
		// Store if the auto archive by time feature is enabled.
		enabledTime = getConfig().getBoolean("timeEnabled", false);
		// store if archive on unload is enabled.
		enabledUnload = getConfig().getBoolean("unloadEnabled", false);
		// store if zipping of archive enabled.
		enabledZip = getConfig().getBoolean("zipEnabled", false);
		// get the archive retention
		retentionDays = getConfig().getInt("retention", 7);

		// return true, all values read into memory.
		return true;
	}
}
