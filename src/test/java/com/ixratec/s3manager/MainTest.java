package com.ixratec.s3manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/** The start command (Launcher, stand-in settings, Main) in a JVM of its own: runs the queue and stops cleanly. */
public class MainTest {

	@Test
	public void mainRunsOnTheSettingsFileAndStopsThroughShutdownCleaner() throws Exception {
		File out = File.createTempFile("main", ".out");
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "com.ixratec.stubs.Launcher", "com.ixratec.stubs.StubSettings",
				"com.ixratec.s3manager.Main").redirectErrorStream(true).redirectOutput(out).start();
		try {
			assertTrue("Main stops", p.waitFor(180, TimeUnit.SECONDS));
		} finally {
			p.destroyForcibly();
		}
		String output = FileUtils.readFileToString(out, "UTF-8");
		assertEquals(output, 0, p.exitValue());
		Matcher m = Pattern.compile("Settings: (\\S+), queue file").matcher(output);
		assertTrue(output, m.find());
		Properties settings = new Properties();
		try (FileInputStream in = new FileInputStream(m.group(1))) {
			settings.load(in);
		}
		String log = FileUtils.readFileToString(new File(settings.getProperty("log.file")), "UTF-8");
		assertTrue(log, log.contains("All transfer finished") && log.contains("Shutting down S3Manager, cleaning..."));
		assertFalse(new File(settings.getProperty("zip.dir")).exists());
	}
}
