/*
 * Unchecked exception for this package, so callers need not declare it; it only carries a message,
 * a cause, or both.
 */
package com.ixratec.s3manager;

public class ManagerException extends RuntimeException {

	private static final long serialVersionUID = 5745176880568820814L;

	public ManagerException() {
		super();
	}

	public ManagerException(String message) {
		super(message);
	}

	public ManagerException(Throwable cause) {
		super(cause);
	}

	public ManagerException(String message, Throwable cause) {
		super(message, cause);
	}

}
