/*
 * Tests the DailyLog plug-in end to end: each test writes config.yml, starts a Server that loads
 * the plug-in from ../classes, then dispatches commands or waits for timed tasks and checks the
 * archive folder, server.log and the collected replies. newFolder deletes plugins and resets
 * server.log before each test, and stop ends the server after it, so every test starts from the
 * same files. The time and size tests rely on real sleeps against the scheduler's clock.
 */
package net.mc247.DailyLog;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.*;
import java.util.*;
import java.util.zip.ZipFile;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.junit.jupiter.api.*;

// The jobs of DailyLog on the stand-in server, whose folder is target/server
class DailyLogTest {
	
	private static final String REPLY = ChatColor.RED + "[DailyLog] " + ChatColor.AQUA;
	private final List<String> replies = new ArrayList<>();
	private Server server;
	
	@BeforeEach
	void newFolder() throws Exception {
		if (new File("plugins").exists()) {
			// Sorting paths in reverse puts children before their folders, since File.delete
			// cannot remove a folder that is not empty.
			Files.walk(Paths.get("plugins")).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
		// The archive tests look for this first line in what they archive.
		Files.write(Paths.get("server.log"), "a line\n".getBytes());
	}
	
	@AfterEach
	void stop() {
		server.stop();
	}
	
	private void config(String text) throws Exception {
		Files.createDirectories(Paths.get("plugins/DailyLog"));
		Files.write(Paths.get("plugins/DailyLog/config.yml"), text.getBytes());
	}
	
	// Starts the server, with these settings in config.yml unless null, and loads the plug-in from its classes
	private void start(String settings) throws Exception {
		if (settings != null) {
			// Every written config gets version 0.1B; badVersionDisablesThePlugin shows that 0.2
			// leaves the plug-in's commands unknown.
			config("version: 0.1B\n" + settings);
		}
		server = new Server();
		server.load(new File("../classes"));
	}
	
	private String read(Object file) throws Exception {
		return new String(Files.readAllBytes(Paths.get(file.toString())));
	}
	
	private File[] archives() {
		return new File("plugins/DailyLog/archive").listFiles();
	}
	
	@Test
	void enableWritesTheDefaultConfig() throws Exception {
		start(null);
		assertTrue(read("plugins/DailyLog/config.yml").contains("timeEnabled: true"));
		assertTrue(read("server.log").matches("(?s).*hour 0\\..*DailyLog enabled\\..*"));
	}
	
	@Test
	void archiveCopiesAndEmptiesTheLog() throws Exception {
		start("");
		server.dispatch("dlarchive", replies::add);
		// The name is the archive time as yyyy-MM-dd-HHmmss followed by .log.
		assertTrue(archives()[0].getName().matches("\\d{4}-\\d\\d-\\d\\d-\\d{6}\\.log"));
		assertTrue(read(archives()[0]).matches("(?s)a line.*<< LOG END >>.*"));
		assertTrue(read("server.log").matches(".*\nINFO: << LOG START >>\n"));
		// Without a log file, the second dlarchive replies "Log Not Archived." instead.
		new File("server.log").delete();
		server.dispatch("dlarchive", replies::add);
		assertEquals(Arrays.asList(REPLY + "Log File Archived.", REPLY + "Log Not Archived."), replies);
	}
	
	@Test
	void zipHoldsTheLog() throws Exception {
		start("zipEnabled: true\n");
		server.dispatch("dlarchive", replies::add);
		try (ZipFile zip = new ZipFile(archives()[0])) {
			assertTrue(zip.getName().endsWith(".zip"));
			assertEquals(1, zip.size());
			assertEquals("a line", new Scanner(zip.getInputStream(zip.getEntry("server.log"))).nextLine());
		}
	}
	
	@Test
	void sizeArchivesALogPastSizeMaxAtEnable() throws Exception {
		// Enable logs under 500 bytes: 1500 bytes stay one whole kb, 2048 bytes are two
		for (int bytes : new int[] { 1500, 2048 }) {
			Files.write(Paths.get("server.log"), new byte[bytes]);
			// The loop never clears the archive folder, so 1500 bytes give 1500 / 2048 = 0
			// archives, and 2048 bytes then bring the count to 1.
			start("sizeEnabled: true\nsizeMax: 1\n");
			// This gives the size check, which the plug-in schedules at enable, time to run before
			// stop.
			Thread.sleep(1000);
			server.stop();
			assertEquals(bytes / 2048, archives().length);
		}
	}
	
	// Sets a zone (logged as UTC) whose clock stands three seconds before a full hour, and returns that hour
	private String nextHour() {
		long now = System.currentTimeMillis();
		// The remainder is the milliseconds already past in the current UTC hour, and adding
		// 7200000 keeps the result positive. With 600000 past, the offset is (7200000 - 3000 -
		// 600000) % 3600000 = 2997000, and 600000 + 2997000 = 3597000 ms, which is 3 s before the
		// local hour.
		int offset = (int) ((7200000 - 3000 - now % 3600000) % 3600000);
		// This changes the default zone for the whole JVM, so the test restores the earlier zone
		// in finally.
		TimeZone.setDefault(new SimpleTimeZone(offset, "UTC"));
		// This is the local hour that the clock reaches 3000 ms from now.
		return "timeEnabled: true\ntimeArchive: " + (now + offset + 3000) / 3600000 % 24 + "\n";
	}
	
	@Test
	void timeArchivesAtTheSetHour() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		try {
			start(nextHour());
			assertEquals(0, archives().length);
			// Four seconds cover the three left before the hour, plus time for the task to run.
			Thread.sleep(4000);
			assertEquals(1, archives().length);
			// dlreload schedules the archive anew, here zipped
			config("version: 0.1B\nzipEnabled: true\n" + nextHour());
			server.dispatch("dlreload", replies::add);
			Thread.sleep(4000);
			assertEquals(2, archives().length);
		} finally {
			TimeZone.setDefault(zone);
		}
	}
	
	@Test
	void unloadArchivesOnStop() throws Exception {
		start("unloadEnabled: true\n");
		server.stop();
		assertTrue(read(archives()[0]).startsWith("a line"));
	}
	
	@Test
	void reloadAppliesAndReportsTheSettings() throws Exception {
		start("");
		// The expected replies show timeArchive 24 reported as hour 0 and sizeMax 0 reported as
		// 5000.0 kb.
		config("version: 0.1B\nzipEnabled: true\nsizeEnabled: true\nsizeMax: 0\ntimeEnabled: true\ntimeArchive: 24\n");
		server.dispatch("dlreload", replies::add);
		server.dispatch("dlarchive", replies::add);
		assertTrue(archives()[0].getName().endsWith(".zip"));
		assertEquals(Arrays.asList(REPLY + "Scheduled archive time for hour 0.", REPLY + "Set maximum log size to 5000.0 kb.",
				REPLY + "Configuration reloaded.", REPLY + "Log File Archived."), replies);
	}
	
	@Test
	void badVersionDisablesThePlugin() throws Exception {
		// The config is written before start(null), so enable finds version 0.2 and disables the
		// plug-in.
		config("version: 0.2\n");
		start(null);
		server.dispatch("dlarchive", replies::add);
		server.stop();
		start("");
		config("version: 0.2\n");
		server.dispatch("dlreload", replies::add);
		server.dispatch("dlarchive", replies::add);
		// Only the two dlarchive calls reply, so dlreload sends nothing when it finds the bad
		// version.
		assertEquals(Arrays.asList("Unknown command", "Unknown command"), replies);
	}
}
