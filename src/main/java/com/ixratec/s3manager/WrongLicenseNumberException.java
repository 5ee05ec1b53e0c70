/*
 * CounterException subtype for a rejected license number. Constructors given an ErrorCode keep it.
 * The four without one replace the GENERAL_COUNTER_ERROR set by CounterException with
 * WRONG_LICENSE_NUMBER.
 */
package com.ixratec.s3manager;

public class WrongLicenseNumberException extends CounterException {
	
	private static final long serialVersionUID = -5370651260850985816L;
	
	protected String licenseNumberMessage = "Wrong license number";
	
	public WrongLicenseNumberException() {
		super();
		this.setErrorCode(ErrorCode.WRONG_LICENSE_NUMBER);
	}
	
	public WrongLicenseNumberException(ErrorCode errorCode, Throwable cause) {
		super(errorCode, cause);
	}

	public WrongLicenseNumberException(ErrorCode errorCode) {
		super(errorCode);
	}

	public WrongLicenseNumberException(String message, ErrorCode errorCode, Throwable cause) {
		super(message, errorCode, cause);
	}

	public WrongLicenseNumberException(String message, ErrorCode errorCode) {
		super(message, errorCode);
	}

	public WrongLicenseNumberException(String message, Throwable cause) {
		super(message, cause);
		// This must follow super, which has just set GENERAL_COUNTER_ERROR; running it later is
		// what makes WRONG_LICENSE_NUMBER the final code.
		this.setErrorCode(ErrorCode.WRONG_LICENSE_NUMBER);
	}

	public WrongLicenseNumberException(String message) {
		super(message);
		this.setErrorCode(ErrorCode.WRONG_LICENSE_NUMBER);
	}

	/**
	 * CounterException(Throwable) also reassigns errorMessage to its default text, so only the
	 * code differs from the parent's result.
	 */
	public WrongLicenseNumberException(Throwable cause) {
		super(cause);
		this.setErrorCode(ErrorCode.WRONG_LICENSE_NUMBER);
	}

	
}
