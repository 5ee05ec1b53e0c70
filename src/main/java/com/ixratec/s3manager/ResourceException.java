/*
 * Resource-failure subtype of CompressionException with no state or logic of its own. All eight
 * constructors pass their arguments straight to the matching superclass constructor, which leaves
 * the error code to whatever that class assigns.
 */
package com.ixratec.s3manager;

public class ResourceException extends CompressionException {

	private static final long serialVersionUID = -5559937188913019775L;

	public ResourceException() {
		super();
	}
	
	public ResourceException(String arg0, Throwable arg1) {
		super(arg0, arg1);
	}

	public ResourceException(String message) {
		super(message);
	}

	public ResourceException(Throwable arg0) {
		super(arg0);
	}

	public ResourceException(ErrorCode errorCode) {
		super(errorCode);
	}
	
	public ResourceException(String message, ErrorCode errorCode, Throwable cause) {
		super(message, errorCode, cause);
	}
	
	public ResourceException(String message, ErrorCode errorCode) {
		super(message, errorCode);
	}
	
	public ResourceException(ErrorCode errorCode, Throwable cause) {
		super(errorCode, cause);
	}
}
