/*
 * Applies the current AppConfig proxy settings to an HTTP client and returns the same client,
 * leaving it unchanged when the proxy is disabled.
 */
package com.ixratec.s3manager;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Applies the proxy settings of AppConfig to an HTTP client.
 */
public class HttpClientConfigurer {

	public static HttpClient configure(HttpClient client) {
		if (AppConfig.getProxyEnabled()) {
			String host = AppConfig.getProxyHost();
			int port = AppConfig.getProxyPort();
			client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(host, port));
			// Proxy authentication is set only on DefaultHttpClient instances, since the
			// HttpClient interface exposes no credentials provider; other clients get the proxy
			// route without credentials.
			if (StringUtils.isNotBlank(AppConfig.getProxyUserName()) && client instanceof DefaultHttpClient) {
				((DefaultHttpClient) client).getCredentialsProvider().setCredentials(new AuthScope(host, port),
						new UsernamePasswordCredentials(AppConfig.getProxyUserName(), AppConfig.getProxyPassword()));
			}
		}
		return client;
	}
}
