package com.ixratec.s3manager.rest;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Reads the body of a REST answer.
 */
public class ResponseHandler {

	/**
	 * The stream is always closed, even when reading fails. The body is decoded as UTF-8 whatever
	 * charset the response declares.
	 */
	public static String readResponseBody(InputStream in) throws IOException {
		try {
			return IOUtils.toString(in, "UTF-8");
		} finally {
			in.close();
		}
	}
}
