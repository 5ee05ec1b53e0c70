/*
 * Checked exception that carries an ErrorCode alongside the usual message and cause. Constructors
 * that take an ErrorCode store it, the others leave the field at GENERAL, and toString appends the
 * code so that logs show it.
 */
package com.ixratec.s3manager;

public class CodedException extends Exception {

	private static final long serialVersionUID = -5930809338156334846L;

	/**
	 * Default kept by the four constructors that take no ErrorCode; subclasses may overwrite it
	 * through setErrorCode after calling super.
	 */
	private ErrorCode errorCode = ErrorCode.GENERAL;
		
	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	public CodedException(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}
	
	public CodedException(String message, ErrorCode errorCode) {
		super(message);
		this.errorCode = errorCode;
	}
	
	public CodedException(ErrorCode errorCode, Throwable cause) {
		super(cause);
		this.errorCode = errorCode;
	}
	
	public CodedException(String message, ErrorCode errorCode, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}
	
	public CodedException() {
		super();
	}
		
	public CodedException(String message) {
		super(message);
	}
	
	public CodedException(Throwable cause) {
		super(cause);
	}
	
	public CodedException(String message, Throwable cause) {
		super(message, cause);
	}
	
	@Override
	public String toString() {
		return super.toString() + " ErrorCode: " + errorCode;
	}
}
