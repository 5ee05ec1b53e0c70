package com.ixratec.s3manager;

import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Класс, скачивающий файлы сессии из S3.
 *
 */
public class SessionDownloader {
    
    /**
     * Логгер
     */
    private static final Logger LOG = LoggerFactory.getLogger(SessionDownloader.class);
    
    /**
     * Статический метод: получить характеристики сессии и скачать её файлы.
     * @param s3Manager S3-клиент для коннекта
     * @param session сессия из S3
     * @throws IOException если не удалось создать папку для скачивания
     */
    public static void downloadSession(S3Manager s3Manager, DownloadTransfer session) throws IOException {
        
        //Получаем список существующих файлов
        LOG.debug("Getting first summaries list for prefix: {}", session.getPrefix()[0]);
        // getPrefix() must hold at least two entries, or this line throws. Both listings are
        // merged into one list before any download starts.
        List<S3ObjectSummary> summaries = s3Manager.listObjects2(session.getBucket(), session.getPrefix()[0], "");
        
        //Файлы по второму префиксу сессии
        LOG.debug("Getting second summaries list for prefix: {}", session.getPrefix()[1]);
        summaries.addAll(s3Manager.listObjects2(session.getBucket(), session.getPrefix()[1], ""));
        
        // The total in bytes over both listings. It seeds the progress monitor and the session
        // size before the first file is fetched.
        long sum = 0;
        for (S3ObjectSummary summary : summaries) {
            sum += summary.getSize();
        }
        
        LOG.info("Session size for download: {}", sum);
     
        ProgressMonitor progressMonitor = s3Manager.getProgressMonitor();
        progressMonitor.startSession(sum);
        session.setSize(sum);
        
        File folder = session.getDownloadFolder();
        if (!folder.exists()) {
            LOG.debug("No folder, creating {}", folder.getAbsolutePath());
            FileUtils.forceMkdir(folder);
        }
        
        //Начало закачки
        LOG.debug("Starting download sesison");
        for (S3ObjectSummary summary : summaries) {
            
            TransferObject trObject = new TransferObject();
            trObject.setBucket(summary.getBucketName());
            trObject.setObjectName(summary.getKey());
            
            // The key is joined onto the folder path. concat returns null for keys it cannot
            // resolve, and keys like "../x" land outside the folder. Either case stops the whole
            // download with IOException.
            String file = FilenameUtils.concat(folder.getAbsolutePath(), summary.getKey());
            if (file == null || !isInsideFolder(folder, new File(file))) {
                throw new IOException("Object key resolves outside download folder: " + summary.getKey());
            }
            trObject.setFile(new File(file));
        
            // Files whose checksum already matches are skipped but still reported as complete, so
            // progress still reaches the total computed above.
            if (!ChecksumMetadata.isChecksumCurrent(s3Manager, trObject)) {
            
                s3Manager.downloadFileToPath(session.getBucket(), summary.getKey(), file);
                
            }
            
            else {
                progressMonitor.setCurrentFileProgress(summary.getSize());
                progressMonitor.commitCurrentFile();
                
                LOG.info("{} already downloaded", summary.getKey());
            }
        }
        
    }
    
    /**
     * Проверяет, что файл находится внутри папки.
     * @param folder папка
     * @param target файл
     * @return true, если файл лежит внутри папки
     * @throws IOException если не удалось получить канонический путь
     */
    private static boolean isInsideFolder(File folder, File target) throws IOException {
        // The trailing separator stops "/data/s" from accepting "/data/s2/f". The folder itself
        // does not count as inside.
        String base = folder.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return target.getCanonicalPath().startsWith(base);
    }
    
    
}
