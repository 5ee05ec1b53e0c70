/*
 * Concrete unchecked exception that adds nothing to CodedRuntimeException. Each of its eight
 * constructors forwards to the matching parent constructor, so the error code stays GENERAL unless
 * one is passed or set later.
 */
package com.ixratec.s3manager;

public class SimpleCodedRuntimeException extends CodedRuntimeException{

	private static final long serialVersionUID = 4891087579931722717L;

	/**
	 * Message, cause and code are left at their defaults: null, null and GENERAL.
	 */
	public SimpleCodedRuntimeException() {
		super();
	}

	public SimpleCodedRuntimeException(String message) {
		super(message);
	}

	public SimpleCodedRuntimeException(Throwable cause) {
		super(cause);
	}

	public SimpleCodedRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	public SimpleCodedRuntimeException(ErrorCode errorCode) {
		super(errorCode);
	}

	public SimpleCodedRuntimeException(String message, ErrorCode errorCode) {
		super(message, errorCode);
	}

	public SimpleCodedRuntimeException(String message, ErrorCode errorCode, Throwable cause) {
		super(message, errorCode, cause);
	}

	public SimpleCodedRuntimeException(ErrorCode errorCode, Throwable cause) {
		super(errorCode, cause);
	}

}
