package com.ixratec.s3manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import com.amazonaws.services.s3.transfer.TransferManager;
import com.ixratec.stubs.StubSettings;

/**
 * The start: Main on the stand-in settings file, in a JVM of its own, runs the (empty) queue, logs to its log file and
 * ends by itself, its ShutdownCleaner clearing the work folder.
 */
public class MainTest {

	@Test
	public void mainRunsOnTheSettingsFileEndsByItselfAndShutdownCleanerClearsTheWorkFolder() throws Exception {
		String settings = StubSettings.load();
		// An empty queue gives Main nothing to transfer, so it can end by itself.
		FileUtils.writeStringToFile(new File(AppConfig.getQueuePath()), "", "UTF-8");
		File zip = new File(AppConfig.getZipFilesDirectory());
		// A separate JVM because the ShutdownCleaner runs only when that JVM ends. The S3 and
		// DynamoDB endpoints are passed on as system properties.
		Process start = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "-Dstubs.s3.endpoint=" + System.getProperty("stubs.s3.endpoint"),
				"-Dstubs.dynamodb.endpoint=" + System.getProperty("stubs.dynamodb.endpoint"), Start.class.getName(),
				settings).inheritIO().start();
		try {
			assertTrue("the program ends by itself", start.waitFor(120, TimeUnit.SECONDS));
		} finally {
			// Kills a child that is still running, so a hung run does not outlive the test.
			start.destroyForcibly();
		}
		// 0 means Start found the log path and the data layer set up.
		assertEquals(0, start.exitValue());
		String log = FileUtils.readFileToString(new File(AppConfig.getLogPath()), "UTF-8");
		assertTrue(log, log.contains("All transfer finished"));
		// The folder is gone even though Start put left.zip in it, which shows the cleaner ran.
		assertFalse(zip.exists());
	}

	/**
	 * Main on the settings file args[0], with the stand-ins of the test's JVM; then a file is left in the work folder for
	 * the ShutdownCleaner that Main registered. Exit code 1 when Main did not take the log file or build the data layer.
	 */
	public static class Start {
		public static void main(String[] args) throws Exception {
			Main.main(args);
			// Waits for the thread named after TransferManager, so transfers are done before the
			// file is left. Only the threads alive at this point are seen.
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (TransferManager.class.getName().equals(t.getName())) {
					t.join();
				}
			}
			// Touched after the transfers, so only the cleaner can have removed it.
			FileUtils.touch(new File(AppConfig.getZipFilesDirectory(), "left.zip"));
			if (!AppConfig.getLogPath().equals(Main.logPath) || AppConfig.getStorageFactory() == null) {
				System.exit(1);
			}
		}
	}
}
