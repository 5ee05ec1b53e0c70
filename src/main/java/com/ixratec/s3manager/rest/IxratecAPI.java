/*
 * Sends form-encoded POST requests to the REST host from AppConfig, one request per call, and
 * reports whether each answered HTTP 200. The public methods name the action and three form
 * fields, then all go through post. post builds the UTF-8 form body, runs it on a fresh client set
 * up by HttpClientConfigurer and shuts that client down afterwards.
 */
package com.ixratec.s3manager.rest;

import com.ixratec.s3manager.AppConfig;
import com.ixratec.s3manager.HttpClientConfigurer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Company REST commands: form POSTs to {@link AppConfig#getRestHost()} + action.
 */
public class IxratecAPI {
	private static final Logger logger = LoggerFactory.getLogger(IxratecAPI.class);

	/** REST action, also the command name in the local queue */
	public enum ApiMethod {
		/**
		 * Each path is appended to getRestHost() unchanged, so the host string must end where the
		 * action name begins.
		 */
		ADD_USER("add_user"), DELETE_USER("delete_user"), UPDATE_USER("update_user"), SEND_EMAIL("send_email"), GET_USER("get_user");

		private final String path;

		ApiMethod(String path) {
			this.path = path;
		}

		public String getPath() {
			return path;
		}
	}

	public static boolean addUser(String userId, String salt, String email) throws IOException {
		return post(ApiMethod.ADD_USER, "userId", userId, "userSalt", salt, "userEmail", email);
	}

	public static boolean updateUser(String userId, String salt, String email) throws IOException {
		return post(ApiMethod.UPDATE_USER, "userId", userId, "userSalt", salt, "userEmail", email);
	}

	public static boolean sendEmail(String to, String subject, String text) throws IOException {
		return post(ApiMethod.SEND_EMAIL, "emailReceiver", to, "emailSubject", subject, "emailText", text);
	}

	/** @return true when the server answered 200 */
	private static boolean post(ApiMethod method, String... fields) throws IOException {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		// fields alternate name, then value, and i steps by two: ("userId", id, "userSalt", salt)
		// gives userId=id and userSalt=salt. An odd count throws ArrayIndexOutOfBoundsException at
		// the last name.
		for (int i = 0; i < fields.length; i += 2) {
			pairs.add(new BasicNameValuePair(fields[i], fields[i + 1]));
		}
		HttpPost postRequest = new HttpPost(AppConfig.getRestHost() + method.getPath());
		postRequest.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
		HttpClient client = HttpClientConfigurer.configure(new DefaultHttpClient());
		try {
			HttpResponse response = client.execute(postRequest);
			int status = response.getStatusLine().getStatusCode();
			// The body is read to its end even though only the status is used, so the response
			// stream is finished before the connection manager shuts down.
			EntityUtils.consume(response.getEntity());
			logger.debug("{} answered {}", method.getPath(), status);
			return status == HttpStatus.SC_OK;
		} finally {
			// Runs whether execute returns or throws, so each client built for a call is closed
			// with it.
			client.getConnectionManager().shutdown();
		}
	}
}
