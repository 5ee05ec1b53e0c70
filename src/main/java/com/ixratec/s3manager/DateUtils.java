/*
 * Converts between Date values and text in the yyyy_MM_dd_HH_mm_ss pattern, either as-is in the
 * default time zone or shifted by that zone's offset. It also uploads a user's private key after
 * encrypting it for the master key. parseUtcToLocal and formatLocalToUtc are inverses: one adds
 * the offset at the given instant and the other subtracts it.
 */
package com.ixratec.s3manager;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class DateUtils {
	public static final String DATE_PATTERN = "yyyy_MM_dd_HH_mm_ss";
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN);
	public static Date parseDate(String text) throws ParseException {
		return dateFormat.parse(text);
		
	}
	public static String formatDate(Date date) {
		return dateFormat.format(date);
		
	}
	
	private static final SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
	// Parses the text and shifts the result forward by the default time zone offset
	public static Date parseUtcToLocal(String dateText) {
		if (dateText == null) return null;
		Date gmt = null;
		Date local = null;
		try {
			gmt = utcFormat.parse(dateText);
			TimeZone tz = TimeZone.getDefault();
			int offset = tz.getOffset(gmt.getTime());
			local = new Date(gmt.getTime() + offset);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return local;
	}
	
	// Shifts the date back by the default time zone offset and formats it
	public static String formatLocalToUtc(Date date) {
		if (date == null) return null;
		TimeZone tz = TimeZone.getDefault();
		int offset = tz.getOffset(date.getTime());
		Date gmt = new Date(date.getTime() - offset);
		return utcFormat.format(gmt);
	}
	
	/**
	 * Returns the offset in milliseconds of the default zone at the current moment, including any
	 * daylight saving shift.
	 */
	public static int localTimeZoneOffset() {
		Calendar cal = Calendar.getInstance();
		TimeZone timeZone = cal.getTimeZone();
		int offset = timeZone.getOffset(System.currentTimeMillis());
		return offset;
	}
	// Encrypts the user's private key with the master key and uploads it
	public static void uploadKeys(S3Manager s3Manager, String bucket, String userId) {
		String encKeyPath = null;
		try {
			String keyPath = PgpManager.getPrivateKeyPath(userId);
			String objectName = FilenameUtils.getName(keyPath);
			List<String> keys = new ArrayList<String>();
			keys.add(AppConfig.getMasterKeyPath());
			// The encrypted copy goes to a temp file named after the key file plus ".asc", while
			// objectName stays the plain key file name.
			encKeyPath = FilenameUtils.concat(AppConfig.getTempRoot(),FilenameUtils.getName(keyPath) + ".asc");
			PgpManager.encryptFileWithPublicKeys(keyPath, encKeyPath, keys);
			// The checksum is computed over the unencrypted key file, not over the uploaded .asc
			// file.
			Map<String,String> meta = ChecksumMetadata.checksumMetadata(new File(keyPath));
			ProgressMonitor.getInstance().pause();
			s3Manager.uploadContent(bucket, objectName, encKeyPath, meta,AppConfig.getCompressionMethod());
		} catch (IOException e) {
			throw new CodedRuntimeException("Error keys uploading", ErrorCode.ERROR_KEYS_TRANSFER, e);
		} catch (CryptographyException e) {
			throw new CodedRuntimeException("Error private key encryption", e.getErrorCode(), e);
		} finally {
			// Removes the temp encrypted file whether the upload succeeded or threw. Nothing is
			// deleted if the path was never built.
			if (encKeyPath != null) FileUtils.deleteQuietly(new File(encKeyPath));
		}
	}
}
