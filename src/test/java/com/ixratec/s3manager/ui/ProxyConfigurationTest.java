/*
 * Checks the proxy settings window on a copy of the settings file: it opens on the proxy values
 * appended to the copy, Autodetect fills the fields from the default ProxySelector that
 * Swing.systemProxy points at a local port, and Save writes the edited values into the copy. Save
 * ends the JVM, so it runs in SaveWindow in a child Java process, and the test reads the file
 * afterwards.
 */
package com.ixratec.s3manager.ui;

import static com.ixratec.s3manager.ui.Swing.awaitFrame;
import static com.ixratec.s3manager.ui.Swing.button;
import static com.ixratec.s3manager.ui.Swing.find;
import static com.ixratec.s3manager.ui.Swing.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import com.ixratec.s3manager.AppConfig;
import com.ixratec.stubs.StubSettings;

/** The proxy settings window: opens on the current settings, autodetects, saves (Save ends the program). */
public class ProxyConfigurationTest {

	@Test
	public void windowShowsTheSettingsAutodetectsAndSaves() throws Exception {
		String settings = StubSettings.load();
		File copy = new File(new File(settings).getParentFile(), "proxyconf-" + System.nanoTime() + ".properties");
		FileUtils.copyFile(new File(settings), copy);
		// ISO-8859-1 is the encoding Properties.load uses for byte streams, as when the file is
		// read back below.
		FileUtils.writeStringToFile(copy, "\nproxy.enabled=true\nproxy.host=proxy.invalid\nproxy.port=3128\nproxy.user=alice\n",
				"ISO-8859-1", true);
		AppConfig.loadConfig(copy.getPath());
		Swing.systemProxy(8081);
		try {
			ProxyConfiguration.main(new String[0]);
			final Frame window = awaitFrame(Messages.getString("proxyconf.title"));
			final List<JTextField> fields = onEdt(() -> find(window, JTextField.class)); // host, port, user, password
			assertTrue(onEdt(() -> find(window, JRadioButton.class).get(0).isSelected()));
			// text joins the first three fields, host, port and user, with spaces.
			assertEquals("proxy.invalid 3128 alice", onEdt(() -> text(fields, 3)));
			onEdt(() -> {
				button(window, Messages.getString("proxyconf.btn.autodetect")).doClick();
				return null;
			});
			// After autodetect the user field is empty, so the three joined texts end in a space.
			assertEquals("localhost 8081 ", onEdt(() -> text(fields, 3)));
			onEdt(() -> {
				window.dispose();
				return null;
			});
		} finally {
			Swing.systemProxy(0);
			// Restoring the proxy selector and the original settings keeps this test's values away
			// from later tests.
			AppConfig.loadConfig(settings);
		}

		// Save ends the program (System.exit), so it runs in a JVM of its own
		Process save = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), SaveWindow.class.getName(), copy.getPath()).inheritIO().start();
		assertTrue(save.waitFor(60, TimeUnit.SECONDS));
		// Exit value 0 must come from Save ending the program, because SaveWindow exits with 1
		// when the click returns.
		assertEquals(0, save.exitValue());
		Properties saved = new Properties();
		try (FileInputStream in = new FileInputStream(copy)) {
			saved.load(in);
		}
		// Selecting the second radio button saved proxy.enabled as false; host, port and user are
		// the values typed in SaveWindow.
		assertEquals("false", saved.getProperty("proxy.enabled"));
		assertEquals("proxy2.invalid", saved.getProperty("proxy.host"));
		assertEquals("8080", saved.getProperty("proxy.port"));
		assertEquals("bob", saved.getProperty("proxy.user"));
	}

	private static String text(List<JTextField> fields, int count) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < count; i++) {
			s.append(i == 0 ? "" : " ").append(fields.get(i).getText());
		}
		return s.toString();
	}

	/** Opens the window on the settings file args[0], fills it in and presses Save. */
	public static class SaveWindow {
		/**
		 * Runs in the child process: all edits and the Save click happen in one event-thread task.
		 */
		public static void main(String[] args) throws Exception {
			AppConfig.loadConfig(args[0]);
			ProxyConfiguration.main(args);
			final Frame window = awaitFrame(Messages.getString("proxyconf.title"));
			onEdt(() -> {
				List<JTextField> fields = find(window, JTextField.class);
				fields.get(0).setText("proxy2.invalid");
				fields.get(1).setText("8080");
				fields.get(2).setText("bob");
				find(window, JRadioButton.class).get(1).setSelected(true);
				button(window, Messages.getString("proxyconf.btn.save")).doClick();
				return null;
			});
			System.exit(1); // Save did not end the program
		}
	}
}
