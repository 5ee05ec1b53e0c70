package com.ixratec.s3manager;

import java.io.File;

/**
 * This class allows to encapsulate info for download operation
 * 
 */
public class DownloadTransfer extends TransferSession{

    private File downloadFolder;
    private String[] prefix;

    public DownloadTransfer() {
        super();
    }

    public DownloadTransfer(File downloadFolder, String bucket,
            String[] prefix) {
        super();
        setDownloadFolder(downloadFolder);
        setPrefix(prefix);
        // setBucket is overridden below, so this value goes into prefixBucket and the inherited
        // bucket field is never set by this constructor.
        setBucket(bucket);
    }

    public File getDownloadFolder() {
        return downloadFolder;
    }

    public void setDownloadFolder(File downloadFolder) {
        this.downloadFolder = downloadFolder;
    }

    public String[] getPrefix() {
        return prefix;
    }

    public void setPrefix(String[] prefix) {
        this.prefix = prefix;
    }

    /**
     * Bucket of this download, kept apart from the bucket field inherited from TransferSession.
     */
    private String prefixBucket;

    @Override
    public String getBucket() {
        // Returns prefixBucket, so a bucket set through the TransferSession field directly is not
        // visible through this getter.
        return prefixBucket;
    }

    @Override
    public void setBucket(String bucket) {
        this.prefixBucket = bucket;
    }

}
