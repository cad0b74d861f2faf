/*
 * Runs DailyLog end to end against the stub Bukkit server in the working folder. Each test starts
 * from an archive folder with no files, no config.yml and a 12-byte server.log, then enables the
 * plugin through the stub loader. It drives the plugin by console commands, by running its
 * scheduled tasks directly, or by disabling it. Results are checked on disk, in the text told to
 * the command sender, and in the stub scheduler's task table, whose periods count 50 ms ticks.
 */
package net.mc247.DailyLog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.bukkit.Server;
import org.bukkit.scheduler.BukkitTask;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Loads DailyLog through the stand-in server's own loading step, in a server folder of the tests' own.
 */
public class DailyLogTest {
	private static final String OLD_LOG = "the old log\n";
	private static final File ARCHIVE = new File("plugins/DailyLog/archive");
	private Server server;
	private DailyLog plugin;

	@Before
	public void setUp() throws IOException {
		// A new server folder with a log to archive.
		if(ARCHIVE.exists()) { for(File file : ARCHIVE.listFiles()) { file.delete(); } }
		new File("plugins/DailyLog/config.yml").delete();
		write("server.log", OLD_LOG);
		// Each test gets a new Server with its own scheduler and plugin list; the constructor also
		// makes it the static Bukkit server.
		server = new Server();
	}

	@After
	public void tearDown() {
		// Runs onDisable for each plugin still enabled; a plugin that a test already disabled is
		// skipped, because disablePlugin acts only once.
		server.getPluginLoader().disablePlugins();
	}

	private static void write(String path, String text) throws IOException {
		// The absolute form is needed: a bare name such as server.log has no parent File, so
		// mkdirs would be called on null.
		new File(path).getAbsoluteFile().getParentFile().mkdirs();
		Files.write(new File(path).toPath(), text.getBytes());
	}

	/** Enables DailyLog with these config.yml lines after the version, or with the jar's defaults. */
	private void enable(String config) throws Exception {
		// With null nothing is written, so a config.yml that the test wrote beforehand stays;
		// otherwise the given lines follow a version line of 1.5R.
		if(config != null) { write("plugins/DailyLog/config.yml", "version: 1.5R\n" + config); }
		// The plugin.yml and classes come from the test's own class path, and loading in the stub
		// also enables the plugin.
		plugin = (DailyLog) server.getPluginLoader().loadPlugin(getClass().getClassLoader());
	}

	/** Types a command as the console does and gives back what the sender was told. */
	private String type(String line) {
		StringBuilder told = new StringBuilder();
		// The command runs on the calling test thread, not on the scheduler's main thread.
		server.dispatch(message -> told.append(message).append('\n'), line);
		return told.toString();
	}

	private File onlyArchive() {
		File[] files = ARCHIVE.listFiles();
		// Fails unless exactly one archive exists, so a second, duplicate archive also fails the
		// test.
		assertEquals(1, files.length);
		return files[0];
	}

	private void assertArchivedAsLog() throws IOException {
		assertEquals(OLD_LOG, new String(Files.readAllBytes(onlyArchive().toPath())));
		assertEquals(0, new File("server.log").length());
	}

	/** The hour task that DailyLog has scheduled. */
	private BukkitTask hourTask() {
		// Skips other plugins' tasks and any task with a period of 1500 ticks, and gives null when
		// none is left. Cancelled tasks are removed from the table, so a replaced task is never
		// returned.
		for(BukkitTask task : server.getScheduler().tasks.values()) {
			if(task.plugin == plugin && task.period != 1500) { return task; }
		}
		return null;
	}

	@Test
	public void startWritesDefaultConfigAndArchiveFolder() throws Exception {
		enable(null);
		assertTrue(plugin.enabled);
		// The jar's default config.yml, read from ../classes relative to the working folder, must
		// be copied byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("../classes/config.yml").toPath()),
				Files.readAllBytes(new File("plugins/DailyLog/config.yml").toPath()));
		assertTrue(ARCHIVE.isDirectory());
	}

	@Test
	public void outdatedConfigVersionDisablesThePlugin() throws Exception {
		write("plugins/DailyLog/config.yml", "version: 1.4\n");
		// The file was written first, so enable(null) keeps it.
		enable(null);
		assertFalse(plugin.enabled);
		assertEquals("DailyLog is disabled.\n", type("dlarchive"));
		// The dlarchive command never reached the disabled plugin, so nothing was archived.
		assertEquals(0, ARCHIVE.list().length);
	}

	@Test
	public void archiveCommandCopiesAndEmptiesTheLog() throws Exception {
		enable(null);
		assertTrue(type("dlarchive").contains("Log File Archived."));
		// The name is a four-digit year, month and day, followed by six digits of time.
		assertTrue(onlyArchive().getName().matches("\\d{4}-\\d\\d-\\d\\d-\\d{6}\\.log"));
		assertArchivedAsLog();
	}

	@Test
	public void zipArchiveHoldsTheLog() throws Exception {
		enable("zipEnabled: true\n");
		type("dlarchive");
		try(ZipInputStream zip = new ZipInputStream(Files.newInputStream(onlyArchive().toPath()))) {
			ZipEntry entry = zip.getNextEntry();
			assertEquals("server.log", entry.getName());
			byte[] read = new byte[100];
			// One read of up to 100 bytes is enough for the 12-byte log.
			assertEquals(OLD_LOG, new String(read, 0, zip.read(read)));
		}
		assertEquals(0, new File("server.log").length());
	}

	@Test
	public void retentionPurgesOnlyOldArchives() throws Exception {
		enable("retention: 2\n");
		write("plugins/DailyLog/archive/old.log", "");
		write("plugins/DailyLog/archive/new.log", "");
		long day = TimeUnit.DAYS.toMillis(1);
		// With a retention of 2, the file three days old is past it and the file one day old is
		// not.
		new File(ARCHIVE, "old.log").setLastModified(System.currentTimeMillis() - 3 * day);
		new File(ARCHIVE, "new.log").setLastModified(System.currentTimeMillis() - day);
		type("dlarchive");
		assertFalse(new File(ARCHIVE, "old.log").exists());
		assertTrue(new File(ARCHIVE, "new.log").exists());
		// A retention of 0 keeps every archive.
		write("plugins/DailyLog/config.yml", "version: 1.5R\nretention: 0\n");
		type("dlreload");
		// Modified at the epoch, far older than any retention, yet it must survive.
		new File(ARCHIVE, "new.log").setLastModified(0);
		type("dlarchive");
		assertTrue(new File(ARCHIVE, "new.log").exists());
	}

	@Test
	public void logOverMaximumSizeIsArchived() throws Exception {
		// 12 bytes plus 2048 NUL bytes make 2060 bytes, more than a sizeMax of 1.
		write("server.log", OLD_LOG + new String(new char[2048]));
		enable("sizeEnabled: true\nsizeMax: 1\n");
		// The size check first runs at once, on another thread.
		for(int i = 0; i < 100 && new File("server.log").length() > 0; i++) { Thread.sleep(50); }
		assertEquals(0, new File("server.log").length());
		assertEquals(OLD_LOG.length() + 2048, onlyArchive().length());
		// A size check that comes while the main thread archives waits for it, then finds the log empty.
		onlyArchive().delete();
		write("server.log", OLD_LOG + new String(new char[2048]));
		Thread check = new Thread(plugin::runTask);
		synchronized(plugin) {
			check.start();
			// The 500 ms wait lets the check thread start and block on the monitor this thread
			// holds, so it runs only after dlarchive has emptied the log.
			check.join(500);
			type("dlarchive");
		}
		check.join();
		// There is still one archive of 2060 bytes, so the late check made no second archive.
		assertEquals(OLD_LOG.length() + 2048, onlyArchive().length());
	}

	@Test
	public void hourTaskArchivesEveryRepeat() throws Exception {
		enable("timeEnabled: true\ntimeArchive: 3\ntimeRepeat: 2\n");
		BukkitTask task = hourTask();
		// 72000 ticks of 50 ms make one hour, so a timeRepeat of 2 gives 144000.
		assertEquals(2 * 72000, task.period);
		// Runs the task body on the test thread without waiting for its hour.
		task.task.run();
		assertArchivedAsLog();
	}

	@Test
	public void stopArchivesWhenUnloadEnabled() throws Exception {
		enable("unloadEnabled: true\n");
		server.getPluginLoader().disablePlugins();
		assertArchivedAsLog();
	}

	@Test
	public void reloadRereadsConfigAndSchedulesTheHourTaskAnew() throws Exception {
		enable(null);
		// The default config schedules no hour task.
		assertEquals(null, hourTask());
		write("plugins/DailyLog/config.yml", "version: 1.5R\ntimeEnabled: true\ntimeArchive: 5\ntimeRepeat: 3\nsizeEnabled: true\n");
		type("dlreload");
		// Kept so the test can check below that the next reload cancels it.
		BukkitTask first = hourTask();
		String told = type("dlreload");
		assertTrue(told.contains("Scheduled archive time for hour 5 and repeating every 3 hours."));
		// This config has no sizeMax, so the message shows the default of 5000.0.
		assertTrue(told.contains("Set maximum log size to 5000.0 kb."));
		assertTrue(told.endsWith("Configuration reloaded.\n"));
		assertTrue(first.future.isCancelled());
		assertEquals(3 * 72000, hourTask().period);
	}

	@Test
	public void outOfRangeSettingsFallBackToDefaults() throws Exception {
		// Hour 24, a repeat of 25 and a sizeMax of 0.5 are all out of range and fall back to hour
		// 0, every 24 hours and 5000.0 kb.
		enable("timeEnabled: true\ntimeArchive: 24\ntimeRepeat: 25\nsizeEnabled: true\nsizeMax: 0.5\n");
		String told = type("dlreload");
		assertTrue(told.contains("Scheduled archive time for hour 0 and repeating every 24 hours."));
		assertTrue(told.contains("Set maximum log size to 5000.0 kb."));
	}

	@Test
	public void firstRunIsTheNextStartOfTheHour() {
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		long hourMs = TimeUnit.HOURS.toMillis(1);
		// An hour that has already started today runs tomorrow; the next one within the hour.
		BukkitTask started = server.getScheduler().tasks.get(DailyLog.scheduleRepeatAtTime(plugin, () -> {}, hour, 1));
		BukkitTask next = server.getScheduler().tasks.get(DailyLog.scheduleRepeatAtTime(plugin, () -> {}, (hour + 1) % 24, 24));
		// For example, at 14:20 hour 14 has already started and next runs in 23 h 40 min, while
		// hour 15 runs in 40 min.
		assertTrue(started.future.getDelay(TimeUnit.MILLISECONDS) > 23 * hourMs);
		assertTrue(started.future.getDelay(TimeUnit.MILLISECONDS) <= 24 * hourMs);
		assertTrue(next.future.getDelay(TimeUnit.MILLISECONDS) <= hourMs);
		assertEquals(72000, started.period);
		// A repeat of 1 hour is 72000 ticks, and a repeat of 24 hours is 1728000 ticks.
		assertEquals(24 * 72000, next.period);
	}
}
