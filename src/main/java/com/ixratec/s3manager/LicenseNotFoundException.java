/*
 * CounterException subtype for a missing license. Constructors given an ErrorCode keep it. The
 * four without one overwrite the GENERAL_COUNTER_ERROR that CounterException sets with
 * LICENSE_NOT_FOUND, because the last setErrorCode call wins.
 */
package com.ixratec.s3manager;

public class LicenseNotFoundException extends CounterException {

	private static final long serialVersionUID = -3536200451763612946L;

	public LicenseNotFoundException(ErrorCode errorCode) {
		super(errorCode);
	}

	public LicenseNotFoundException(String message, ErrorCode errorCode) {
		super(message, errorCode);
	}

	public LicenseNotFoundException(ErrorCode errorCode, Throwable cause) {
		super(errorCode, cause);
	}
	
	public LicenseNotFoundException(String message, ErrorCode errorCode, Throwable cause) {
		super(message, errorCode, cause);
	}
	
	public LicenseNotFoundException() {
		super();
		this.setErrorCode(ErrorCode.LICENSE_NOT_FOUND);
	}
	
	public LicenseNotFoundException(String message) {
		super(message);
		this.setErrorCode(ErrorCode.LICENSE_NOT_FOUND);
	}
	
	/**
	 * Throwable derives the message from the cause: cause.toString(), or null for a null cause.
	 */
	public LicenseNotFoundException(Throwable arg0) {
		super(arg0);
		this.setErrorCode(ErrorCode.LICENSE_NOT_FOUND);
	}
	
	public LicenseNotFoundException(String arg0, Throwable arg1) {
		super(arg0, arg1);
		this.setErrorCode(ErrorCode.LICENSE_NOT_FOUND);
		
	}
}
