/*
 * Marks failures tied to a context as a distinct CompressionException subtype. It adds no fields,
 * and each of its eight constructors forwards unchanged to the superclass constructor with the
 * same signature, so catch blocks can tell it apart from sibling types.
 */
package com.ixratec.s3manager;

public class ContextException extends CompressionException {

	private static final long serialVersionUID = -8834348065697792946L;
	
	public ContextException() {
		super();
	}
	
	public ContextException(String arg0, Throwable arg1) {
		super(arg0, arg1);
	}
	
	public ContextException(String message) {
		super(message);
	}
	
	public ContextException(Throwable cause) {
		super(cause);
	}
	
	public ContextException(ErrorCode errorCode) {
		super(errorCode);
	}
	
	public ContextException(String message, ErrorCode errorCode, Throwable cause) {
		super(message, errorCode, cause);
	}
	
	public ContextException(String message, ErrorCode errorCode) {
		super(message, errorCode);
	}
	
	public ContextException(ErrorCode errorCode, Throwable cause) {
		super(errorCode, cause);
	}
}
