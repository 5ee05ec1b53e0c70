/*
 * Holds the file-name suffixes the program uses; each one includes the leading dot, so it can be
 * appended to a base name as is.
 */
package com.ixratec.s3manager;

public class FileExtensions {

	public static final String LIST_EXTENSION = ".lst";
	public static final String REPORT_EXTENSION = ".rep";
	public static final String WZ0_EXTENSION = ".wz0";
	public static final String WZ2_EXTENSION = ".wz2";
	public static final String WZ3_EXTENSION = ".wz3";
	public static final String SIGNATURE_EXTENSION = ".sig";
	public static final String WAV_EXTENSION = ".wav";
	public static final String MP3_EXTENSION = ".mp3";
	public static final String PD_EXTENSION = ".pd";
	public static final String LICENSE_EXTENSION = ".lic";

}
