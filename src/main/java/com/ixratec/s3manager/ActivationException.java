/*
 * Checked exception for activation failures that carries an ErrorCode; the cause-only constructor
 * always tags it ACTIVATION_ERROR rather than leaving the code unset.
 */
package com.ixratec.s3manager;

public class ActivationException extends CodedException {

	private static final long serialVersionUID = 2717420372856043113L;

	public ActivationException(ErrorCode errorCode, Throwable cause) {
		super(errorCode, cause);
	}

	public ActivationException(String message, ErrorCode errorCode) {
		super(message, errorCode);
	}

	public ActivationException(Throwable cause) {
		super(cause);
		this.setErrorCode(ErrorCode.ACTIVATION_ERROR);
	}
}
