/*
 * Holds the program settings in one static Properties object shared by every caller. A class
 * initializer fills it from the classpath resource, loadConfig can replace it from a file, and
 * saveConfig writes it back to the loaded path or the resource's path. Typed getters read keys
 * through get, so numeric and enum getters throw when a value is absent. setCredentials builds the
 * shared ClientFactory from the credentials plus the current proxy settings, so proxy setters must
 * run before it to affect that factory.
 */
package com.ixratec.s3manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicAWSCredentials;
import com.ixratec.s3manager.ui.Messages;

/**
 * Настройки программы: один файл свойств (по умолчанию s3manager.properties из classpath).
 */
public class AppConfig {

	private static final Logger log = LoggerFactory.getLogger(AppConfig.class);

	private static final String DEFAULT_CONFIG = "s3manager.properties";

	/**
	 * Shared by all static methods; only loadConfig and saveConfig synchronize on the class, the
	 * getters and setters do not.
	 */
	private static final Properties props = new Properties();
	/**
	 * Null until loadConfig succeeds; saveConfig then writes to this path instead of the classpath
	 * resource.
	 */
	private static String configPath;
	private static ClientFactory storageFactory;

	static {
		// A missing resource leaves props empty rather than failing, so every getter then sees
		// empty strings.
		try (InputStream in = AppConfig.class.getClassLoader().getResourceAsStream(DEFAULT_CONFIG)) {
			if (in != null) props.load(in);
		} catch (IOException e) {
			log.error("Can't read default settings", e);
		}
	}

	public static synchronized void loadConfig(String path) throws IOException {
		// Reads into a fresh Properties first, so a missing or unreadable file throws before the
		// current settings are cleared.
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(path)) {
			p.load(in);
		}
		props.clear();
		props.putAll(p);
		configPath = path;
	}

	public static synchronized void saveConfig() throws FileNotFoundException {
		// When no config was loaded, the classpath resource location is used; a null result means
		// there is no file to write to.
		String path = configPath != null ? configPath : FileUtilities.getResourcePath(DEFAULT_CONFIG);
		if (path == null) throw new FileNotFoundException(DEFAULT_CONFIG);
		try (OutputStream out = new FileOutputStream(path)) {
			props.store(out, "s3manager settings");
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw (FileNotFoundException) new FileNotFoundException(path).initCause(e);
		}
	}

	private static String get(String key) {
		// Missing keys become empty strings, never null, and surrounding whitespace is dropped,
		// e.g. " 8080 " becomes "8080".
		return props.getProperty(key, "").trim();
	}

	private static int getInt(String key) {
		// Throws NumberFormatException for a missing or non-numeric value, since the empty string
		// cannot be parsed.
		return Integer.parseInt(get(key));
	}

	public static ClientFactory getStorageFactory() {
		return storageFactory;
	}

	public static void setCredentials(Credentials credentials) {
		// Replaces the shared factory on every call, because ClientFactory.getInstance builds a
		// new one whenever credentials are non-null.
		storageFactory = ClientFactory.getInstance(
				new BasicAWSCredentials(credentials.getAccessKey(), credentials.getSecretKey()), getClientConfiguration());
	}

	public static ClientConfiguration getClientConfiguration() {
		// Returns null when the proxy is disabled, so callers must accept a null configuration.
		if (!getProxyEnabled()) return null;
		ClientConfiguration conf = new ClientConfiguration();
		conf.setProxyHost(getProxyHost());
		conf.setProxyPort(getProxyPort());
		// Proxy credentials are set only when a user name is configured; otherwise the password is
		// ignored.
		if (!getProxyUserName().isEmpty()) {
			conf.setProxyUsername(getProxyUserName());
			conf.setProxyPassword(getProxyPassword());
		}
		return conf;
	}

	public static String getCommonsCollectionsJarPath() {
		return get("counter.db");
	}

	public static String getConfigBinPath() {
		return get("config.bin");
	}

	public static String getConfigCachePath() {
		return get("config.cache");
	}

	public static String getCacheFile() {
		return get("cache.file");
	}

	public static String getMasterKeyPath() {
		return get("master.key");
	}

	public static String getKeysDirectory() {
		return get("keys.dir");
	}

	public static String getLicensesPath() {
		return get("licenses.dir");
	}

	public static String getTempRoot() {
		return get("temp.dir");
	}

	public static String getRestHost() {
		return get("rest.host");
	}

	public static String getProbeUrl() {
		return get("probe.url");
	}

	public static String getLogPath() {
		return get("log.file");
	}

	public static String getCredentialsPath() {
		return get("credentials.file");
	}

	public static String getEncryptedCredentialsPath() {
		return get("credentials.encrypted");
	}

	public static String getCredentialsPassword() {
		return get("credentials.password");
	}

	public static String getZipFilesDirectory() {
		return get("zip.dir");
	}

	public static String getQueuePath() {
		return get("queue.file");
	}

	public static File getQueueLockFile() {
		return new File(get("queue.lock"));
	}

	public static String getEncoding() {
		return get("encoding");
	}

	public static String getProgressFilePath() {
		return get("progress.file");
	}

	public static String getBadConnectionMessage() {
		return Messages.getString("connection.bad");
	}

	public static String getCompressionQuality() {
		return get("compression.quality");
	}

	public static int getPdDecryptionThreads() {
		return getInt("decryption.threads");
	}

	public static boolean getServerMode() {
		return Boolean.parseBoolean(get("server.mode"));
	}

	public static boolean getAutoProxy() {
		return Boolean.parseBoolean(get("proxy.auto"));
	}

	public static CompressionType getCompressionMethod() {
		// valueOf throws IllegalArgumentException when the stored name, including an empty one,
		// matches no CompressionType constant.
		return CompressionType.valueOf(get("compression.method"));
	}

	public static boolean getProxyEnabled() {
		return Boolean.parseBoolean(get("proxy.enabled"));
	}

	public static void setProxyEnabled(boolean enabled) {
		// Setters change only the in-memory properties; they reach disk only through saveConfig
		// and reach the storage factory only on the next setCredentials.
		props.setProperty("proxy.enabled", String.valueOf(enabled));
	}

	public static String getProxyHost() {
		return get("proxy.host");
	}

	public static void setProxyHost(String host) {
		props.setProperty("proxy.host", host);
	}

	public static int getProxyPort() {
		return getInt("proxy.port");
	}

	public static void setProxyPort(int port) {
		props.setProperty("proxy.port", String.valueOf(port));
	}

	public static String getProxyUserName() {
		return get("proxy.user");
	}

	public static void setProxyUserName(String user) {
		props.setProperty("proxy.user", user);
	}

	public static String getProxyPassword() {
		return get("proxy.password");
	}

	public static void setProxyPassword(String password) {
		props.setProperty("proxy.password", password);
	}
}
