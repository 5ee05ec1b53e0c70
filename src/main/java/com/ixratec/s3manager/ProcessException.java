/*
 * CompressionException subtype for process failures. Each of its eight constructors forwards its
 * arguments to the matching superclass constructor, so message, cause and code handling are
 * whatever CompressionException does, and the type lets callers catch this case on its own.
 */
package com.ixratec.s3manager;

public class ProcessException extends CompressionException {
	
	private static final long serialVersionUID = 8261606779693062628L;
	
	public ProcessException() {
		super();
	}
	
	public ProcessException(String message) {
		super(message);
	}

	public ProcessException(Throwable arg0) {
		super(arg0);
	}

	public ProcessException(String arg0, Throwable arg1) {
		super(arg0, arg1);
	}

	public ProcessException(ErrorCode errorCode) {
		super(errorCode);
	}
	
	public ProcessException(String message, ErrorCode errorCode, Throwable cause) {
		super(message, errorCode, cause);
	}
	
	public ProcessException(String message, ErrorCode errorCode) {
		super(message, errorCode);
	}
	
	public ProcessException(ErrorCode errorCode, Throwable cause) {
		super(errorCode, cause);
	}
}
