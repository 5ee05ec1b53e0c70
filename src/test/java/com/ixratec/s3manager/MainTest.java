package com.ixratec.s3manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintStream;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import com.amazonaws.services.s3.transfer.TransferManager;
import com.ixratec.stubs.StubSettings;

/** The start: Main on the stand-in settings file runs the (empty) queue, logs to its log file and is cleaned up at exit. */
public class MainTest {

	@Test
	public void mainRunsOnTheSettingsFileAndShutdownCleanerClearsTheWorkFolder() throws Exception {
		String settings = StubSettings.load();
		FileUtils.writeStringToFile(new File(AppConfig.getQueuePath()), "", "UTF-8");
		PrintStream err = System.err;
		try {
			Main.main(new String[] {settings});
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (TransferManager.class.getName().equals(t.getName())) {
					t.join(60000);
				}
			}
		} finally {
			System.setErr(err);
		}
		assertEquals(AppConfig.getLogPath(), Main.logPath);
		assertNotNull(AppConfig.getStorageFactory());
		String log = FileUtils.readFileToString(new File(Main.logPath), "UTF-8");
		assertTrue(log, log.contains("All transfer finished"));

		File zip = new File(AppConfig.getZipFilesDirectory());
		FileUtils.touch(new File(zip, "left.zip"));
		new ShutdownCleaner().run(); // what the hook Main registered does when the JVM ends
		assertFalse(zip.exists());
	}
}
