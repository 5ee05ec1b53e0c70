/*
 * Converts between Date and the string form used for stored dates. It also probes connectivity by
 * requesting the configured probe URL, either through JVM proxy properties or through a given
 * HttpClient.
 */
package com.ixratec.s3manager;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class Utils {

	/**
	 * SimpleDateFormat is not thread-safe, so both methods that share it are synchronized. 'GMT'
	 * is literal text, so the formatter still uses the default zone.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'GMT'");
	
	public static synchronized Date parseDate(String string) {
		if (string == null) return null;
		Date local = null;
		try {
			Date gmt = dateFormat.parse(string);
			TimeZone tz = TimeZone.getDefault();
			// Shifts the parsed instant forward by the default zone's offset; at UTC+2 the result
			// is two hours after the plain parse. Unparsable text prints a stack trace and returns
			// null.
			int offset = tz.getOffset(gmt.getTime());
			local = new Date(gmt.getTime() + offset);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return local;
	}
	
	public static synchronized String formatDate(Date date) {
		if (date == null) return null;
		TimeZone tz = TimeZone.getDefault();
		// Subtracts the offset that parseDate adds, so a round trip restores the text unless the
		// two offsets fall on different sides of a daylight-saving change.
		int offset = tz.getOffset(date.getTime());
		Date gmt = new Date(date.getTime() - offset);
		return dateFormat.format(gmt);
	}
	
	public static class ProxySettings {
		public String host;
		public int port;
		/**
		 * Defaults to "" because System.setProperty throws on a null value.
		 */
		public String user = "";
		public String password = "";
	}
	
	/**
	 * The proxy is set as JVM-wide system properties for the duration of the probe and removed in
	 * finally, whatever the outcome.
	 */
	@Deprecated
	public static boolean checkConnection(ProxySettings proxy) {
		if (proxy != null) {
			System.setProperty("http.proxyHost", proxy.host);
			System.setProperty("http.proxyPort", Integer.toString(proxy.port));
			System.setProperty("https.proxyHost", proxy.host);
			System.setProperty("https.proxyPort", Integer.toString(proxy.port));
			System.setProperty("http.proxyUser", proxy.user);
			System.setProperty("http.proxyPassword", proxy.password);
			System.setProperty("https.proxyUser", proxy.user);
			System.setProperty("https.proxyPassword", proxy.password);
		}
		try {
	        URL url = new URL(AppConfig.getProbeUrl());
	        URLConnection conn = url.openConnection();
	        conn.setConnectTimeout(10000);
	        conn.connect();
	    } catch (Exception e) {
	        return false;
	    } finally {
	    	if (proxy != null) {
	    		System.getProperties().remove("http.proxyHost");
	    		System.getProperties().remove("http.proxyPort");
	    		System.getProperties().remove("https.proxyHost");
	    		System.getProperties().remove("https.proxyPort");
	    		System.getProperties().remove("http.proxyUser");
	    		System.getProperties().remove("http.proxyPassword");
	    		System.getProperties().remove("https.proxyUser");
	    		System.getProperties().remove("https.proxyPassword");	    		
	    	}
	    }
		return true;
	}
	
	/**
	 * Any HTTP response counts as connected, whatever its status, and only an IOException returns
	 * false. Consuming the entity releases the connection back to the client.
	 */
	public static boolean checkConnection(HttpClient client) {
		HttpGet get = new HttpGet(AppConfig.getProbeUrl());
		try {
			EntityUtils.consume(client.execute(get).getEntity());
		} catch (IOException e) {
			return false;
		}
		return true;
	}
	

}
