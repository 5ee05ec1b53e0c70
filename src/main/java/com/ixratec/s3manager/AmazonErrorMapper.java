/*
 * Maps three groups of Amazon service error codes (clock skew, unknown access key, bad signature)
 * to CodedRuntimeException with a matching ErrorCode; any other code returns normally, so the
 * caller keeps handling the original exception.
 */
package com.ixratec.s3manager;

import com.amazonaws.AmazonServiceException;

/**
 * Переводит неустранимые ошибки Amazon в CodedRuntimeException; прочие (404, AccessDenied, сбои сервиса) решает вызывающий.
 */
public class AmazonErrorMapper {

	public static void translateException(AmazonServiceException e) {
		String code = e.getErrorCode();
		if ("RequestTimeTooSkewed".equals(code))
			throw new CodedRuntimeException("Local time is wrong", ErrorCode.WRONG_LOCAL_TIME, e);
		if ("InvalidAccessKeyId".equals(code) || "UnrecognizedClientException".equals(code))
			throw new CodedRuntimeException("Wrong Amazon configuration", ErrorCode.WRONG_AMAZON_CONFIGURATION, e);
		if ("SignatureDoesNotMatch".equals(code) || "InvalidSignatureException".equals(code))
			throw new CodedRuntimeException("Wrong signature", ErrorCode.WRONG_SIGNATURE, e);
	}
}
