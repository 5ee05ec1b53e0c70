/*
 * Loads one UTF-8 properties bundle from the classpath when the class is first initialized, and
 * getString looks keys up in it. The bundle is chosen by the default locale, falling back to en_US
 * if no resource exists for that locale. Load errors are printed and leave the table empty.
 */
package com.ixratec.s3manager.ui;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Messages {
	private static Locale locale = Locale.getDefault();
	private static Properties properties = new Properties();
	private static final String BUNDLE_PREFIX = "/strings/strings.";
	private final static Logger logger = LoggerFactory.getLogger(Messages.class);
	
	static {
		InputStream in = null;
		Reader reader = null;
		
		logger.debug("Found locale: {}", locale);
		
		try {

			in = Messages.class.getResourceAsStream(BUNDLE_PREFIX + locale.toString());
			
			if(in == null)
				in = Messages.class.getResourceAsStream(BUNDLE_PREFIX + "en_US");
			
			reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			properties.load(reader);

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(reader);
			IOUtils.closeQuietly(in);
		}
	}
	
	/**
	 * Get locale specific message by its key
	 */
	public static String getString(String key){
		// Returns null for a key not in the bundle, and for every key if loading failed.
		return properties.getProperty(key);
	}

	
}
