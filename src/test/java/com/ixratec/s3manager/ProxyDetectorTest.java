/*
 * Runs ProxyDetector.configureProxy on a settings copy that asks for automatic proxy detection,
 * while a helper thread answers the credentials dialog as a user would. Afterwards the proxy
 * settings must be in AppConfig, the password must be saved in the copied file, and a new HTTP
 * client must reach the probe URL through the proxy with status 200. Static state changed along
 * the way is reset in the finally block.
 */
package com.ixratec.s3manager;

import static com.ixratec.s3manager.ui.Swing.awaitFrame;
import static com.ixratec.s3manager.ui.Swing.button;
import static com.ixratec.s3manager.ui.Swing.find;
import static com.ixratec.s3manager.ui.Swing.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.util.Properties;

import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.apache.commons.io.FileUtils;
import org.apache.http.client.methods.HttpGet;
import org.junit.Test;

import com.ixratec.s3manager.ui.Messages;
import com.ixratec.s3manager.ui.Swing;
import com.ixratec.stubs.RestStandIn;
import com.ixratec.stubs.StubSettings;

/** The system proxy found, asking for credentials through the dialog (the REST stand-in acts as the proxy). */
public class ProxyDetectorTest {

	@Test
	public void proxyAskingForCredentialsIsConfiguredThroughTheDialogAndUsedByNewClients() throws Exception {
		String settings = StubSettings.load();
		File copy = new File(new File(settings).getParentFile(), "proxy-" + System.nanoTime() + ".properties");
		FileUtils.copyFile(new File(settings), copy);
		// The appended keys turn on auto detection and leave the proxy off with no user or
		// password, so configureProxy has to detect the proxy and ask for credentials.
		FileUtils.writeStringToFile(copy, "\nproxy.auto=true\nproxy.enabled=false\nproxy.user=\nproxy.password=\n", "ISO-8859-1", true);
		AppConfig.loadConfig(copy.getPath());
		int port = URI.create(RestStandIn.start()).getPort();
		Swing.systemProxy(port);
		// The server now demands these credentials, written as user:password; setting null in
		// finally lifts the demand.
		RestStandIn.PROXY_CREDENTIALS = "proxyuser:proxypass";
		// Waits for the frame titled by autoproxy.title, fills its first text and password fields,
		// and presses OK on the event thread; a failure is rethrown as IllegalStateException in
		// this thread only.
		Thread user = new Thread(() -> {
			try {
				final Frame dialog = awaitFrame(Messages.getString("autoproxy.title"));
				onEdt(() -> {
					find(dialog, JTextField.class).get(0).setText("proxyuser");
					find(dialog, JPasswordField.class).get(0).setText("proxypass");
					button(dialog, Messages.getString("autoproxy.btn.ok")).doClick();
					return null;
				});
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		user.start();
		try {
			ProxyDetector.configureProxy();
			assertTrue(AppConfig.getProxyEnabled());
			assertEquals(port, AppConfig.getProxyPort());
			assertEquals("proxyuser", AppConfig.getProxyUserName());
			Properties saved = new Properties();
			try (FileInputStream in = new FileInputStream(copy)) {
				saved.load(in);
			}
			// Reading the copy back shows the password was written to the settings file, not just
			// kept in memory.
			assertEquals("remembered", "proxypass", saved.getProperty("proxy.password"));
			assertEquals(200, ProxyDetector.newHttpClient().execute(new HttpGet(AppConfig.getProbeUrl()))
					.getStatusLine().getStatusCode());
		} finally {
			RestStandIn.PROXY_CREDENTIALS = null;
			Swing.systemProxy(0);
			// Reloading the original settings undoes the proxy configuration for later tests.
			AppConfig.loadConfig(settings);
		}
	}
}
