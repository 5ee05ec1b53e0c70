/*
 * Checked exception for compression failures. Constructors without an explicit ErrorCode default
 * to COMPRESSING_ERROR; the others pass the given code through to CodedException. No constructor
 * sets the compression type, so it stays null until setCompressionType is called.
 */
package com.ixratec.s3manager;

public class CompressionException extends CodedException {

	private static final long serialVersionUID = 4170317496146931437L;

	/**
	 * Optional context for handlers; null unless the thrower sets it.
	 */
	private CompressionType compressionType;

	public CompressionType getCompressionType() {
		return compressionType;
	}

	public void setCompressionType(CompressionType compressionType) {
		this.compressionType = compressionType;
	}

	public CompressionException() {
		super(ErrorCode.COMPRESSING_ERROR);
	}

	public CompressionException(String message) {
		super(message, ErrorCode.COMPRESSING_ERROR);
	}

	public CompressionException(Throwable cause) {
		super(ErrorCode.COMPRESSING_ERROR, cause);
	}

	public CompressionException(String message, Throwable cause) {
		super(message, ErrorCode.COMPRESSING_ERROR, cause);
	}

	public CompressionException(ErrorCode errorCode) {
		super(errorCode);
	}

	public CompressionException(String message, ErrorCode errorCode) {
		super(message, errorCode);
	}

	public CompressionException(ErrorCode errorCode, Throwable cause) {
		super(errorCode, cause);
	}

	public CompressionException(String message, ErrorCode errorCode, Throwable cause) {
		super(message, errorCode, cause);
	}
}
