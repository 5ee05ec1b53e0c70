package com.ixratec.s3manager.ui;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;

/** Drives the windows through their components (tests only). */
public class Swing {

	/** Waits up to 30 s for a showing frame with this title. */
	public static Frame awaitFrame(String title) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			for (Frame frame : Frame.getFrames()) {
				if (frame.isShowing() && title.equals(frame.getTitle())) {
					return frame;
				}
			}
			// The frames are checked every 50 ms, and the test fails once 30 s have passed.
			assertTrue("no window " + title, System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** The components of a type in layout order. */
	public static <T extends Component> List<T> find(Container root, Class<T> type) {
		List<T> found = new ArrayList<>();
		// The search is depth first and takes a container before its children, so indexes follow
		// the order the components were added in.
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			// Every Swing component is a Container, so this descends into all of them.
			if (c instanceof Container) {
				found.addAll(find((Container) c, type));
			}
		}
		return found;
	}

	/**
	 * Returns the first button in layout order whose text equals text; throws AssertionError when
	 * none does.
	 */
	public static AbstractButton button(Container root, String text) {
		for (AbstractButton b : find(root, AbstractButton.class)) {
			if (text.equals(b.getText())) {
				return b;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/** Runs on the event thread and returns its result. */
	public static <T> T onEdt(final Callable<T> job) throws Exception {
		final AtomicReference<T> result = new AtomicReference<>();
		EventQueue.invokeAndWait(() -> {
			try {
				result.set(job.call());
			} catch (Exception e) {
				// invokeAndWait hands this on to the caller as the cause of an
				// InvocationTargetException.
				throw new IllegalStateException(e);
			}
		});
		return result.get();
	}

	/**
	 * The field is volatile because select may be called from any thread.
	 */
	private static volatile int proxyPort;
	private static ProxySelector system;
	private static final ProxySelector SELECTOR = new ProxySelector() {
		@Override
		public List<Proxy> select(URI uri) {
			int port = proxyPort;
			return port == 0 ? system.select(uri)
					: Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
		}

		@Override
		public void connectFailed(URI uri, SocketAddress sa, java.io.IOException e) {
		}
	};

	/**
	 * Makes the system proxy setting name this HTTP proxy for every address; 0 gives the machine's own setting back
	 * (also to the selector ProxyDetector keeps from its last detection).
	 */
	public static synchronized void systemProxy(int port) {
		// Only the first call captures the original default, so a later call never takes SELECTOR
		// for the machine's own setting.
		if (system == null) {
			system = ProxySelector.getDefault();
		}
		proxyPort = port;
		ProxySelector.setDefault(port == 0 ? system : SELECTOR);
	}
}
