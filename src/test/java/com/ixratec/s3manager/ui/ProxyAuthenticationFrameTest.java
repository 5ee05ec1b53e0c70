/*
 * Opens the proxy credentials dialog through main and checks that its first text field starts with
 * the user.name system property. It then builds a second dialog on a fresh ProxyAuthState and
 * checks that closing the window cancels the state without authorising it and disposes the frame.
 */
package com.ixratec.s3manager.ui;

import static com.ixratec.s3manager.ui.Swing.awaitFrame;
import static com.ixratec.s3manager.ui.Swing.find;
import static com.ixratec.s3manager.ui.Swing.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.event.WindowEvent;

import javax.swing.JTextField;

import org.junit.Test;

import com.ixratec.s3manager.ProxyDetector;
import com.ixratec.stubs.StubSettings;

/**
 * The proxy credentials dialog. Its OK handing the credentials on to the waiting ProxyDetector runs in
 * ProxyDetectorTest.
 */
public class ProxyAuthenticationFrameTest {

	@Test
	public void dialogOpensWithTheLoginNameAndClosingItCancelsTheWait() throws Exception {
		StubSettings.load();
		ProxyAuthenticationFrame.main(new String[0]);
		final Frame opened = awaitFrame(Messages.getString("autoproxy.title"));
		assertEquals(System.getProperty("user.name"), onEdt(() -> find(opened, JTextField.class).get(0).getText()));
		onEdt(() -> {
			opened.dispose();
			return null;
		});

		final ProxyDetector.ProxyAuthState state = new ProxyDetector.ProxyAuthState();
		final ProxyAuthenticationFrame frame = onEdt(() -> {
			ProxyAuthenticationFrame f = new ProxyAuthenticationFrame(state);
			f.setVisible(true);
			return f;
		});
		onEdt(() -> {
			// A WINDOW_CLOSING event takes the same path as a user closing the window, unlike the
			// plain dispose used on the first dialog.
			frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
			return null;
		});
		synchronized (state) {
			// Both flags are read while holding the state's lock.
			assertTrue(state.isCanceled());
			assertFalse(state.isAuthorized());
		}
		assertFalse(frame.isDisplayable());
	}
}
