/*
 * Stand-in for the s3manager settings file (AppConfig): starts the DynamoDB and S3 stand-ins (StandIns) and the REST
 * stand-in (RestStandIn), fills the template com/ixratec/stubs/stub-settings.properties with a fresh temp folder and the
 * 127.0.0.1 REST URL (also the connection probe), writes it under target/, writes a plain key file (keys "a"/"b",
 * bucket BUCKET, created in the S3 stand-in) and loads it with AppConfig.loadConfig. The queue file is the one named
 * by the System property stubs.queue, else an empty file in the temp folder.
 * main(args): load(), then the main method of class args[0] with the settings path and the remaining arguments.
 */
package com.ixratec.stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.ixratec.s3manager.AppConfig;
import com.ixratec.s3manager.CodedException;
import com.ixratec.s3manager.ObfuscatedStringDecoder;

public final class StubSettings {

	public static final String BUCKET = "stub-bucket";
	public static final String ACCESS_KEY = "a";
	public static final String SECRET_KEY = "b";

	private static String path;

	private StubSettings() {
	}

	public static synchronized String load() throws IOException {
		StandIns.start();
		String rest = RestStandIn.start();
		if (path == null) {
			File target = new File("target");
			target.mkdirs();
			File dir = Files.createTempDirectory("s3manager-stub").toFile();
			for (String sub : new String[] {"tmp", "zip", "keys", "licenses"})
				new File(dir, sub).mkdirs();
			String queue = System.getProperty("stubs.queue");
			File queueFile = queue != null ? new File(queue) : new File(dir, "queue.txt");
			if (!queueFile.exists())
				queueFile.createNewFile();
			String text;
			try (InputStream in = StubSettings.class.getResourceAsStream("stub-settings.properties")) {
				text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			text = text.replace("@DIR@", slashes(dir)).replace("@REST@", rest).replace("@QUEUE@", slashes(queueFile));
			File settings = File.createTempFile("stub-settings", ".properties", target.getAbsoluteFile());
			Files.write(settings.toPath(), text.getBytes(StandardCharsets.UTF_8));
			Files.write(new File(dir, "credentials.xml").toPath(), ("<keys><accessKey>" + obfuscate(ACCESS_KEY)
					+ "</accessKey><secretKey>" + obfuscate(SECRET_KEY) + "</secretKey><bucket>" + obfuscate(BUCKET)
					+ "</bucket><hashFileKey>" + obfuscate("stub") + "</hashFileKey></keys>").getBytes(StandardCharsets.UTF_8));
			try {
				new AmazonS3Client(new BasicAWSCredentials(ACCESS_KEY, SECRET_KEY)).createBucket(BUCKET);
			} catch (AmazonServiceException e) {
				// already there
			}
			path = settings.getAbsolutePath();
		}
		AppConfig.loadConfig(path);
		return path;
	}

	/** The inverse of ObfuscatedStringDecoder (the xor is its own inverse for ASCII text). */
	static String obfuscate(String text) {
		try {
			String xored = new ObfuscatedStringDecoder().decodeObfuscatedString(
					Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.US_ASCII)));
			return Base64.getEncoder().encodeToString(xored.getBytes(StandardCharsets.US_ASCII));
		} catch (CodedException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String slashes(File file) {
		return file.getAbsolutePath().replace('\\', '/');
	}

	public static void main(String[] args) throws Throwable {
		String settings = load();
		System.out.println("Settings: " + settings + ", queue file: " + AppConfig.getQueuePath());
		Method main = Class.forName(args[0]).getMethod("main", String[].class);
		String[] mainArgs = args.clone();
		mainArgs[0] = settings;
		try {
			main.invoke(null, (Object) mainArgs);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
