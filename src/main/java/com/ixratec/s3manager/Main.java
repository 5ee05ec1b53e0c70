package com.ixratec.s3manager;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import org.apache.commons.io.FileUtils;

/**
 * Запуск s3manager: настройки (путь в args[0], иначе s3manager.properties из classpath), ключи, клиент S3,
 * ShutdownCleaner, автоопределение прокси и очередь передач (QueueBuilder) из файла очереди.
 */
public class Main {

	/** Файл, в который пишет журнал программа (ErrorLogReporter отправляет его). */
	public static String logPath;

	public static void main(String[] args) throws IOException {
		// Only a given path is loaded here; without arguments AppConfig keeps its own default
		// settings.
		if (args.length > 0)
			AppConfig.loadConfig(args[0]);
		logPath = AppConfig.getLogPath();
		// Stderr goes to the log file in append mode with autoflush. Stack traces printed
		// anywhere, such as in PagedIdRegistry, therefore end up in that log.
		System.setErr(new PrintStream(FileUtils.openOutputStream(new File(logPath), true), true));
		Credentials credentials;
		try {
			credentials = new EncryptedFileCredentials(AppConfig.getEncryptedCredentialsPath(),
					AppConfig.getCredentialsPassword());
		} catch (CodedRuntimeException e) {
			// Any CodedRuntimeException from the encrypted credentials file makes startup fall
			// back to plain-file credentials.
			credentials = new PlainFileCredentials();
		}
		AppConfig.setCredentials(credentials);
		S3Manager s3Manager = new AmazonS3Manager(credentials);
		Runtime.getRuntime().addShutdownHook(new ShutdownCleaner());
		ProxyDetector.configureProxy(); // сам проверяет настройку proxy.auto
		new QueueBuilder(s3Manager, credentials.getBucket()).run();
	}
}
