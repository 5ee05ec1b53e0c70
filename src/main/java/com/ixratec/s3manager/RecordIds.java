/*
 * Builds prefixed identifiers ("Rec", "Dev", "Pat", "Doc") from the SHA-1 of their input bytes,
 * written as 40 uppercase hex characters, and turns patient ids back into raw 20-byte digests.
 * Times and random ints are written big-endian by ByteBuffer and then reversed in place, so they
 * enter the hash little-endian.
 */
package com.ixratec.s3manager;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RecordIds {
	private RecordIds() {}
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
	/**
	 * These are 8 and 4 bytes, the widths used for long time values and int random values.
	 */
	private static int longSize = (Long.SIZE / 8);
	private static int intSize = (Integer.SIZE / 8);
	public static final int sha1Length = 20; 
	public static final int hexLength = sha1Length * 2; 
	
	// "Rec" followed by the SHA-1 of the device class, device number and byte-reversed start time
	public static String newRecordId(String deviceClass, String deviceNum, Date startDate) {
		byte[] idBytes = (deviceClass + deviceNum).getBytes();
		byte[] initValue = new byte[idBytes.length + longSize];
		byte[] dateValue = ByteBuffer.allocate(longSize).putLong(startDate.getTime()).array();
		// After reversal, a time of 1 ms contributes 01 00 00 00 00 00 00 00, placed after the
		// default-charset bytes of deviceClass+deviceNum.
		reverseBytes(dateValue);
		System.arraycopy(idBytes, 0, initValue, 0, idBytes.length);
		System.arraycopy(dateValue, 0, initValue, idBytes.length, dateValue.length);
		String recId = "Rec";
		try {
			recId += HashUtils.sha1Hex(initValue);
		} catch (CodedException e) {
			// On failure the id is just "Rec", with no digest.
			e.printStackTrace();
		}
		return recId;
	}
	
	/**
	 * Synchronized because the shared SimpleDateFormat keeps mutable state. The result is
	 * recordId, a dot, then the start time in yyyy_MM_dd_HH_mm_ss.
	 */
	public static synchronized String recordPrefix(String recordId, Date startDate) {
		return recordId + '.' + dateFormat.format(startDate);
	}

	public static String newDeviceId(String deviceClass, String deviceNum) {
		String deviceId = "Dev";
		try {
			deviceId += HashUtils.sha1Hex(deviceClass + deviceNum);
		} catch (CodedException e) {
			e.printStackTrace();
		}
		return deviceId;
	}
	
	/**
	 * The hash input is the name bytes, then 8 reversed birth-time bytes, then 4 reversed random
	 * bytes. A different random value gives a different id for the same name and birth date.
	 */
	public static String newPatientId(String nameForHash, Date birthDate, int random) {
		byte[] nameBytes = nameForHash.getBytes();
		byte[] dateValue = ByteBuffer.allocate(longSize).putLong(birthDate.getTime()).array();
		reverseBytes(dateValue);
		byte[] randomValue = ByteBuffer.allocate(intSize).putInt(random).array();
		reverseBytes(randomValue);
		byte[] initValue = new byte[nameBytes.length + dateValue.length + randomValue.length];
		System.arraycopy(nameBytes, 0, initValue, 0, nameBytes.length);
		System.arraycopy(dateValue, 0, initValue, nameBytes.length, dateValue.length);
		System.arraycopy(randomValue, 0, initValue, nameBytes.length + dateValue.length, randomValue.length);
		String patId = "Pat";
		try {
			patId += HashUtils.sha1Hex(initValue);
		} catch (CodedException e) {
			e.printStackTrace();
		}
		return patId;
	}
	
	public static String newDocumentId(String nameForHash, int random) {
		byte[] name = nameForHash.getBytes();
		byte[] rand = ByteBuffer.allocate(intSize).putInt(random).array();
		reverseBytes(rand);
		byte[] initValue = new byte[name.length + rand.length];
		System.arraycopy(name, 0, initValue, 0, name.length);
		System.arraycopy(rand, 0, initValue, name.length, rand.length);
		String docId = "Doc";
		try {
			docId += HashUtils.sha1Hex(initValue);
		} catch (CodedException e) {
			e.printStackTrace();
		}
		return docId;
	}
	
	/**
	 * Swaps in place from both ends toward the middle, so {1,2,3,4} becomes {4,3,2,1}. Null is
	 * ignored, and arrays of length 0 or 1 stay unchanged.
	 */
	public static void reverseBytes(byte[] array) {
		if (array == null) return;
	    int i = 0, j = array.length - 1;
	    byte tmp;
	    while (j > i) {
	        tmp = array[j];
	        array[j] = array[i];
	        array[i] = tmp;
	        j--;
	        i++;
	    }
	}
	
	public static String sha1ToHex(byte[] bytes) {
		if (bytes == null) throw new NullPointerException("bytes can not be null");
		// Requires exactly 20 bytes, the SHA-1 digest size.
		if (bytes.length != sha1Length) throw new IllegalArgumentException("bytes must have only " + sha1Length + " in length");
		return HashUtils.toHexUpper(bytes);
	}
	
	/**
	 * Requires exactly 40 characters. Upper or lower case hex is accepted, since Character.digit
	 * reads both.
	 */
	public static byte[] sha1FromHex(String hex) {
		if (hex == null) throw new NullPointerException("string can not be null");
		if (hex.length() != hexLength) throw new IllegalArgumentException("string must have " + hexLength + " length");
		return HashUtils.hexToBytes(hex);
	}
	
	public static String patIdOf(byte[] bytes) {
		return "Pat" + sha1ToHex(bytes);
	}
	
	public static byte[] patIdToBytes(String patId) {
		if (!IdValidator.isPatientId(patId)) throw new IllegalArgumentException("patId is not valid");
		// Drops the three-character prefix, leaving the 40 hex digits that sha1FromHex turns back
		// into the 20 bytes patIdOf started from.
		return sha1FromHex(patId.substring(3));
	}
	
}
