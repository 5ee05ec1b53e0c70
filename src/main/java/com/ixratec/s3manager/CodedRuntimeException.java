/*
 * Unchecked counterpart of CodedException: a RuntimeException that carries an ErrorCode, which
 * defaults to GENERAL when a constructor gets none. toString appends the code after the standard
 * class name and message.
 */
package com.ixratec.s3manager;

public class CodedRuntimeException extends RuntimeException{

	private static final long serialVersionUID = 7847559974622903589L;
	
	private ErrorCode errorCode = ErrorCode.GENERAL;
	
	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	public CodedRuntimeException() {
		super();
	}
	
	public CodedRuntimeException(String message) {
		super(message);
	}
	
	public  CodedRuntimeException(Throwable cause) {
		super(cause);
	}
	
	public CodedRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
	
	/**
	 * Only the code is set here, so getMessage and getCause both return null.
	 */
	public  CodedRuntimeException(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}
	
	public CodedRuntimeException(String message, ErrorCode errorCode) {
		super(message);
		this.errorCode = errorCode;
	}
	
	public CodedRuntimeException(String message, ErrorCode errorCode, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}
	
	public CodedRuntimeException(ErrorCode errorCode, Throwable cause) {
		super(cause);
		this.errorCode = errorCode;
	}
	
	@Override
	public String toString() {
		// String concatenation renders the code through its toString, and prints "null" if
		// setErrorCode was given null.
		return super.toString() + " ErrorCode: " + errorCode;
	}
}
