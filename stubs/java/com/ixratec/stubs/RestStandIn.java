/*
 * Stand-in for the company REST / licence server (the real base is
 * https://beta.licensing.example:8443/S3Wrapper-1.0/security/). JDK HTTP server on 127.0.0.1.
 * POST forms (application/x-www-form-urlencoded) to <base><action>:
 *   add_user / update_user  keep the user's fields (USERS, by userId); 200
 *   send_email              records the mail (MAILS); 200
 *   get_security_key        answers the user's armored secret key held in KEYS, when userPassword opens it
 *                           (401 otherwise, 404 for a user without a key)
 *   sign_security_key       accepted (SIGNED); the real signing needs the company's master key, which is not made
 *   get_security_license    always refused: 404 (no licence is ever given out)
 * Any GET answers 200 (the connection probe). Also an HTTP proxy for the probe: while PROXY_CREDENTIALS
 * ("user:password") is set, a GET without that Proxy-Authorization gets 407.
 * REFUSE (action -> status) makes an action answer that status instead, for the failure paths.
 */
package com.ixratec.stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class RestStandIn {
	/** userId -> form fields of the last add_user/update_user */
	public static final Map<String, Map<String, String>> USERS = new ConcurrentHashMap<>();
	/** form fields of each send_email (emailReceiver, emailSubject, emailText), in order */
	public static final List<Map<String, String>> MAILS = new CopyOnWriteArrayList<>();
	/** userId -> the armored secret key the server keeps for the user */
	public static final Map<String, String> KEYS = new ConcurrentHashMap<>();
	/** userIds sign_security_key was asked for */
	public static final Set<String> SIGNED = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	/** action -> status answered instead of the normal answer (while present) */
	public static final Map<String, Integer> REFUSE = new ConcurrentHashMap<>();
	/** "user:password" the proxy asks for; null = no proxy authentication */
	public static volatile String PROXY_CREDENTIALS;

	private static HttpServer server;
	private static String url;

	public static synchronized String start() {
		if (url == null) {
			try {
				System.setProperty("sun.net.httpserver.nodelay", "true"); // the JDK server otherwise stalls ~50 ms an answer
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			server.createContext("/", RestStandIn::handle);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "RestStandIn");
				t.setDaemon(true);
				return t;
			}));
			// started from a daemon thread, so that the server's dispatcher thread (daemon too) does not keep the JVM alive
			Thread starter = new Thread(server::start, "rest-stand-in-start");
			starter.setDaemon(true);
			starter.start();
			try {
				starter.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		}
		return url;
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			// Only GET-style requests are challenged for proxy credentials. A POST is never
			// answered 407, unlike a proxy that requires authentication for every request.
			if (!"POST".equals(ex.getRequestMethod())) {
				String auth = ex.getRequestHeaders().getFirst("Proxy-Authorization");
				String creds = PROXY_CREDENTIALS;
				if (creds != null && !("Basic " + Base64.getEncoder().encodeToString(
						creds.getBytes(StandardCharsets.UTF_8))).equals(auth)) {
					ex.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"stand-in\"");
					answer(ex, 407, "");
				} else {
					answer(ex, 200, "OK");
				}
				return;
			}
			String path = ex.getRequestURI().getPath();
			String action = path.substring(path.lastIndexOf('/') + 1);
			Map<String, String> form = form(ex.getRequestBody());
			Integer refused = REFUSE.get(action);
			if (refused != null) {
				answer(ex, refused, "refused");
				return;
			}
			switch (action) {
			case "add_user":
			case "update_user":
				USERS.put(String.valueOf(form.get("userId")), form);
				answer(ex, 200, "{}");
				break;
			case "send_email":
				MAILS.add(form);
				answer(ex, 200, "{}");
				break;
			case "sign_security_key":
				SIGNED.add(String.valueOf(form.get("userId")));
				answer(ex, 200, "{}");
				break;
			case "get_security_key":
				securityKey(ex, form.get("userId"), form.get("userPassword"));
				break;
			default: // get_security_license and anything unknown
				answer(ex, 404, "not found");
			}
		} catch (RuntimeException e) {
			answer(ex, 500, String.valueOf(e));
		}
	}

	private static void securityKey(HttpExchange ex, String userId, String password) throws IOException {
		String key = userId == null ? null : KEYS.get(userId);
		if (key == null) {
			answer(ex, 404, "key not found");
			return;
		}
		try (InputStream in = new ByteArrayInputStream(key.getBytes(StandardCharsets.ISO_8859_1))) {
			PGPSecretKeyRingCollection rings = new PGPSecretKeyRingCollection(PGPUtil.getDecoderStream(in));
			Iterator<?> it = rings.getKeyRings();
			PGPSecretKey secret = ((PGPSecretKeyRing) it.next()).getSecretKey();
			secret.extractPrivateKey(new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider())
					.build(password == null ? new char[0] : password.toCharArray()));
		} catch (Exception e) {
			answer(ex, 401, "wrong password or login");
			return;
		}
		answer(ex, 200, key);
	}

	private static Map<String, String> form(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1;) {
			body.write(buf, 0, n);
		}
		Map<String, String> form = new HashMap<>();
		for (String pair : body.toString("ISO-8859-1").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static void answer(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
