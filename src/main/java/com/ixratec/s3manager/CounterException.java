/*
 * Checked CodedException for counter failures that also holds a separate errorMessage string,
 * which defaults to "General counter error". Constructors without an ErrorCode argument set
 * GENERAL_COUNTER_ERROR after calling super, and those with one keep the caller's code.
 */
package com.ixratec.s3manager;

public class CounterException extends CodedException {

	private static final long serialVersionUID = 3380921543667964953L;

	protected String errorMessage = "General counter error";
	
	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public CounterException() {
		super();
		this.setErrorCode(ErrorCode.GENERAL_COUNTER_ERROR);
	}

	public CounterException(ErrorCode errorCode, Throwable cause) {
		super(errorCode, cause);
		// This reassigns errorMessage to its own current value, so the default text stays in
		// place; the same holds in the other constructors that do this.
		this.setErrorMessage(errorMessage);
	}

	public CounterException(ErrorCode errorCode) {
		super(errorCode);
		this.setErrorMessage(errorMessage);
	}

	public CounterException(String message, ErrorCode errorCode, Throwable cause) {
		super(message, errorCode, cause);
	}

	public CounterException(String message, ErrorCode errorCode) {
		super(message, errorCode);
	}

	public CounterException(String message, Throwable cause) {
		super(message, cause);
		this.setErrorCode(ErrorCode.GENERAL_COUNTER_ERROR);
	}

	public CounterException(String message) {
		super(message);
		this.setErrorCode(ErrorCode.GENERAL_COUNTER_ERROR);
	}

	public CounterException(Throwable cause) {
		super(cause);
		this.setErrorCode(ErrorCode.GENERAL_COUNTER_ERROR);
		this.setErrorMessage(errorMessage);
	}

	
}
