/*
 * Checked CodedException for cryptography failures. The four constructors that take an ErrorCode
 * pass it through. The other four replace the inherited GENERAL default with
 * GENERAL_CRYPTOGRAPHY_ERROR, which must happen after super returns because the superclass
 * constructor and field initializers run first.
 */
package com.ixratec.s3manager;

public class CryptographyException extends CodedException {

	private static final long serialVersionUID = -5440795025072885604L;

	public CryptographyException(ErrorCode errorCode) {
		super(errorCode);
	}

	public CryptographyException(String message, ErrorCode errorCode) {
		super(message, errorCode);
	}

	public CryptographyException(ErrorCode errorCode, Throwable cause) {
		super(errorCode, cause);
	}
	
	public CryptographyException(String message, ErrorCode errorCode, Throwable cause) {
		super(message, errorCode, cause);
	}

	public CryptographyException() {
		super();
		this.setErrorCode(ErrorCode.GENERAL_CRYPTOGRAPHY_ERROR);
	}
	
	public CryptographyException(String message) {
		super(message);
		this.setErrorCode(ErrorCode.GENERAL_CRYPTOGRAPHY_ERROR);
	}
	
	/**
	 * Throwable derives the message from the cause: cause.toString(), or null when the cause is
	 * null.
	 */
	public CryptographyException(Throwable arg0) {
		super(arg0);
		this.setErrorCode(ErrorCode.GENERAL_CRYPTOGRAPHY_ERROR);
	}
	
	public CryptographyException(String arg0, Throwable arg1) {
		super(arg0, arg1);
		this.setErrorCode(ErrorCode.GENERAL_CRYPTOGRAPHY_ERROR);
		
	}
}
