/*
 * Archive formats, each paired with the MIME type string that getMimeType returns.
 */
package com.ixratec.s3manager;

public enum CompressionType {
	
	FREEARC("application/x-freearc-compressed"), 
	ZIP("application/x-zip-compressed"),
	XZ("application/x-xz-compressed"),
	NONE("application/octet-stream");
	
	private String mimeType;
	CompressionType(String mime){
		mimeType = mime;
	}
	public String getMimeType() {
		return mimeType;
	}
	
}
