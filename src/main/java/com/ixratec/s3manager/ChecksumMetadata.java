/*
 * Checks and builds the object metadata entry "uncompressed_md5_checksum", which holds the
 * uppercase hex MD5 of a local file. isChecksumCurrent first fills in a missing checksum on the
 * TransferObject from its file, then reads the stored object's user metadata through S3Manager and
 * compares the two. The build methods either merge the checksum into the object's existing user
 * metadata or start a fresh map.
 */
package com.ixratec.s3manager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Utility class for manipulating checksum metadata of stored objects
 */
public class ChecksumMetadata {
	/**
	 * A blank checksum on trObject is replaced by one computed from its file, or by null if there
	 * is no file. In that null case, and also when the stored key is absent, the result is false.
	 */
	public static boolean isChecksumCurrent(S3Manager s3Manager, TransferObject trObject) {
		if (StringUtils.isBlank(trObject.getMd5CheckSum())) {
			String md5 = null;
			if (trObject.getFile() != null && trObject.getFile().exists()) {
				try {
					md5 = HashUtils.md5Hex(trObject.getFile());
				} catch (CodedException e) {
					throw new CodedRuntimeException("Can't calculate checksum", e);
				}
			}
			trObject.setMd5CheckSum(md5);
		}
		
		Map<String,String> meta = s3Manager.getUserMetadata(trObject.getBucket(), trObject.getObjectName());
		String md5Checksum = meta != null ? meta.get("uncompressed_md5_checksum") : null;
		// The comparison ignores case, so a lowercase stored value still matches the uppercase hex
		// that md5Hex produces.
		return (md5Checksum != null && md5Checksum.equalsIgnoreCase(trObject.getMd5CheckSum()));
	}
	public static Map<String,String> metadataFor(S3Manager s3Manager, TransferObject trObject) {
		return buildMetadata(s3Manager,trObject.getBucket(),trObject.getObjectName(),trObject.getMd5CheckSum());
	}
	/**
	 * Starts from the object's current user metadata so that its other keys are carried over, and
	 * overwrites only the checksum key. Null metadata yields a map with one entry.
	 */
	public static Map<String,String> buildMetadata(S3Manager s3Manager, String bucket, String objectName, String md5Checksum) {
		Map<String,String> meta = s3Manager.getUserMetadata(bucket, objectName);
		if (meta == null) {
			meta = new HashMap<String, String>();
		}
		meta.put("uncompressed_md5_checksum", md5Checksum);
		return meta;
	}
	public static Map<String,String> buildMetadataFromFile(S3Manager s3Manager, String bucket, String objectName, File file) {
		String md5Checksum = null;
		try {
			md5Checksum = HashUtils.md5Hex(file);
		} catch (CodedException e) {
			throw new CodedRuntimeException("Error hash calculation", e);
		}
		return buildMetadata(s3Manager,bucket,objectName,md5Checksum);
	}
	/**
	 * Unlike buildMetadata, this makes no S3Manager call, so the map holds only the file's
	 * checksum.
	 */
	public static Map<String,String> checksumMetadata(File file) {
		String md5Checksum = null;
		try {
			md5Checksum = HashUtils.md5Hex(file);
		} catch (CodedException e) {
			throw new CodedRuntimeException("Error hash calculation", e);
		}
		Map<String,String> meta = new HashMap<String,String>();
		meta.put("uncompressed_md5_checksum", md5Checksum);
		return meta;
}
}
