/*
 * Runs as a thread that, only in server mode, quietly closes every registered Closeable and then
 * force-deletes the archive directory. A failed delete is logged as a warning and not thrown.
 */
package com.ixratec.s3manager;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShutdownCleaner extends Thread {

    private static ArrayList<Closeable> closeables = new ArrayList<Closeable>();
    private static final Logger log = LoggerFactory.getLogger(ShutdownCleaner.class);

    public ShutdownCleaner() {
    }

    @Override
    public void run() {
        if (!AppConfig.getServerMode())
            return;
        log.info("Shutting down S3Manager, cleaning...");
        File todel = new File(AppConfig.getZipFilesDirectory());
        for (Closeable closeable : closeables) {
            IOUtils.closeQuietly(closeable);
        }
        try {
            FileUtils.forceDelete(todel);
        } catch (IOException e) {
            log.warn("Can't delete temporary files", e);
        }
    }

    /**
     * Registrations go into one static list shared by all instances, and run closes them in
     * registration order.
     */
    public static boolean register(Closeable closeable) {
        return closeables.add(closeable);
    }
}
