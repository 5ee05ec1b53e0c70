// Stand-in for the AWS endpoints (dynamodb.us-east-1.amazonaws.com, s3.amazonaws.com and <bucket>.s3.amazonaws.com):
// an aws-java-sdk 1.3.x request handler, named in the classpath resources com/amazonaws/services/{dynamodb,s3}/request.handlers,
// that points each request at the local stand-in given by the System property stubs.dynamodb.endpoint / stubs.s3.endpoint
// (when set; otherwise the request is left alone). S3 virtual-host requests become path style /<bucket>/<key>.
package com.ixratec.stubs;

import java.net.URI;

import com.amazonaws.Request;
import com.amazonaws.handlers.AbstractRequestHandler;

public class LocalEndpointHandler extends AbstractRequestHandler {

	private static final String S3_HOST = "s3.amazonaws.com";

	@Override
	public void beforeRequest(Request<?> request) {
		boolean s3 = "Amazon S3".equals(request.getServiceName());
		String endpoint = System.getProperty(s3 ? "stubs.s3.endpoint" : "stubs.dynamodb.endpoint");
		if (endpoint == null) {
			return;
		}
		URI local = URI.create(endpoint);
		URI current = request.getEndpoint();
		if (s3 && current.getHost().endsWith("." + S3_HOST)) {
			String host = current.getHost();
			String bucket = host.substring(0, host.length() - S3_HOST.length() - 1);
			String path = request.getResourcePath();
			if (path == null) {
				path = "";
			} else if (path.startsWith("/")) {
				path = path.substring(1);
			}
			request.setResourcePath(bucket + "/" + path);
		}
		request.setEndpoint(local);
	}
}
