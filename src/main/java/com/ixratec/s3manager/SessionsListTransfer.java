package com.ixratec.s3manager;

/**
 * This class allows to encapsulate info for rebuild of local list of patient's sessions
 * 
 */
public class SessionsListTransfer extends TransferSession{

    /**
     * A single S3 prefix, unlike DownloadTransfer whose getPrefix() is an array.
     */
    private String prefix;

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    /**
     * The local location where the rebuilt session list is placed.
     */
    private String pathToLocalListPlacement;
    public String getPathToLocalListPlacement() {
        return pathToLocalListPlacement;
    }

    public void setPathToLocalListPlacement(String pathToLocalListPlacement) {
        this.pathToLocalListPlacement = pathToLocalListPlacement;
    }

}
