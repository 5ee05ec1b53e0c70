/*
 * Drives CommandProcessor's static command queue against RestStandIn, which records added users,
 * mails and signed ids, and answers any command named in its REFUSE map with the given error
 * status. All tests share the one CommandQueue and RestStandIn's static collections, so each test
 * makes a fresh id from System.nanoTime() and checks only entries that carry it. await polls every
 * 50 ms because results are checked after startProcessing returns, not at once.
 */
package com.ixratec.s3manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ixratec.s3manager.misc.CommandQueue;
import com.ixratec.stubs.RestStandIn;
import com.ixratec.stubs.StubSettings;

/** The local command queue drained to the REST stand-in. */
public class CommandProcessorTest {

	@BeforeClass
	public static void settings() throws Exception {
		StubSettings.load();
	}

	/** Waits up to 30 s for the condition. */
	static void await(Callable<Boolean> condition) throws Exception {
		// The deadline is fixed once. The assertion fails only when the condition is still false
		// after 30000 ms, and a condition that is true on its first call returns without sleeping.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	@Test
	public void queuedCommandsReachTheServerInOrderAndARefusedOneStaysAtTheHeadUntilRetried() throws Exception {
		final String id = "Doc" + System.nanoTime();
		// update_user, the third of the four queued commands, gets a 500. The finally removes the
		// refusal even if an assertion fails, since REFUSE is static and other tests read it.
		RestStandIn.REFUSE.put("update_user", 500);
		try {
			CommandProcessor.queueEmail(id + "@example.com", "Subject " + id, "Text " + id);
			CommandProcessor.queueAddUser(id, "salt1", id + "@example.com");
			CommandProcessor.queueUpdateUser(id, "salt2", id + "@example.org");
			CommandProcessor.queueSignKeys(id);
			CommandProcessor.startProcessing();
			// This holds once the e-mail and add_user have gone through and the head of the queue
			// is this test's refused command rather than another test's.
			await(() -> {
				Operation head = CommandQueue.peek();
				return head != null && head.getCommand().contains(id) && RestStandIn.USERS.containsKey(id);
			});
			assertEquals("update_user", CommandQueue.peek().getCommandName());
			assertEquals("salt1", RestStandIn.USERS.get(id).get("userSalt"));
			assertEquals("Text " + id, mails(id + "@example.com").get(0).get("emailText"));
			assertFalse("the sign request waits behind the refused command", RestStandIn.SIGNED.contains(id));
		} finally {
			RestStandIn.REFUSE.remove("update_user");
		}
		await(() -> {
			// startProcessing is called on every poll because the refused command stayed at the
			// head. Once it succeeds, its e-mail and salt replace those that add_user set.
			CommandProcessor.startProcessing();
			return RestStandIn.SIGNED.contains(id);
		});
		assertEquals(id + "@example.org", RestStandIn.USERS.get(id).get("userEmail"));
		assertEquals("salt2", RestStandIn.USERS.get(id).get("userSalt"));
	}

	@Test
	public void anUnknownCommandIsNotTakenForASignRequestAndStaysQueued() throws Exception {
		final String id = "Doc" + System.nanoTime();
		// Waits for an empty queue, which the other test may have left busy, so that the count of
		// 1 below is this command alone.
		await(() -> CommandQueue.count() == 0);
		CommandProcessor.enqueue("KeysRequest", Collections.singletonMap("userId", id));
		assertEquals(-1, CommandProcessor.processNext());
		assertEquals(1, CommandQueue.count());
		assertFalse(RestStandIn.SIGNED.contains(id));
		assertEquals("KeysRequest", CommandQueue.poll().getCommandName());
	}

	@Test
	public void cachedKeysAreSavedAndLoaded() {
		String id = "Doc" + System.nanoTime();
		KeysCache keys = new KeysCache();
		keys.setUserId(id);
		keys.setAccessKey("access");
		keys.setSecretKey("secret");
		keys.setBucket("bucket-" + id);
		// The time is cut to whole seconds, so 123456 ms becomes 123000 ms. The equality check on
		// the loaded expiry then does not depend on milliseconds surviving the save.
		keys.setExpires(new Date(System.currentTimeMillis() / 1000 * 1000));
		CommandProcessor.saveCachedKeys(keys);
		keys.setAccessKey("access2");
		CommandProcessor.saveCachedKeys(keys);
		KeysCache loaded = CommandProcessor.loadCachedKeys(id);
		assertEquals("access2", loaded.getAccessKey());
		assertEquals("secret", loaded.getSecretKey());
		assertEquals(keys.getBucket(), loaded.getBucket());
		assertEquals(keys.getExpires(), loaded.getExpires());
	}

	/** The mails the stand-in got whose receiver or text contains the word. */
	static List<Map<String, String>> mails(String word) {
		List<Map<String, String>> found = new ArrayList<>();
		for (Map<String, String> mail : RestStandIn.MAILS) {
			// Matching is by substring on either field, so an id finds both the mails sent to it
			// and the mails quoting it.
			if (mail.get("emailReceiver").contains(word) || mail.get("emailText").contains(word)) {
				found.add(mail);
			}
		}
		return found;
	}
}
