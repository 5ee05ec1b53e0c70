/*
 * Holds one file transfer between a local file and a cloud object named by bucket and object name.
 * It also carries an MD5 checksum, a size, a compression type and a skip flag. The class only
 * stores these values and checks none of them.
 */
package com.ixratec.s3manager;

import java.io.File;

/**
 * This class encapsulates all necessary details for file transferring between local and cloud storages
 * 
 */
public class TransferObject {
    private String bucket;
    private String objectName;
    private File file;
    private String md5CheckSum;
    /**
     * Set only by the caller; TransferSession sums getFile().length() directly and does not read
     * this field.
     */
    private long size;
    private CompressionType compressionType;
    /**
     * Starts false; only setSkip changes it.
     */
    private boolean skip = false;

    public boolean isSkip() {
        return skip;
    }

    public void setSkip(boolean skip) {
        this.skip = skip;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public String getMd5CheckSum() {
        return md5CheckSum;
    }

    public void setMd5CheckSum(String md5CheckSum) {
        this.md5CheckSum = md5CheckSum;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public CompressionType getCompressionType() {
        return compressionType;
    }

    public void setCompressionType(CompressionType compressionType) {
        this.compressionType = compressionType;
    }

}
