package com.ixratec.s3manager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

/**
 * Реализация трансферного мониторинга, записывающего состояние передачи в файл.<br/>
 * Реализует паттерн Singleton.
 *
 */
public class ProgressMonitor {
    
    /**
     * Вспомогательный класс для паттерна Singleton
     */
    public static class InstanceHolder {
        
        /**
         * The holder class is initialised on the first getInstance call. So the progress path is
         * read from AppConfig at that moment, and creation is thread-safe.
         */
        public static final ProgressMonitor INSTANCE = new ProgressMonitor();
    }
    
    /**
     * Геттер для паттерна Singleton
     * @return синглтон
     */
    public static ProgressMonitor getInstance() {
        return InstanceHolder.INSTANCE;
    }
    
    /**
     * Фабричный метод для создания ProgressMonitor, не пишущего состояние в файл.
     * @return новый монитор без записи в файл
     */
    public static ProgressMonitor createSilent() {
        // A silent monitor still computes the percentage but never opens the file.
        ProgressMonitor pm = new ProgressMonitor();
        pm.writeToFile = false;
        return pm;
    }
    
    /**
     * Количество попыток записать в файл, после которых возникнет ошибка
     */
    private static final int MAX_RETRIES = 10;
    
    /**
     * Состояние готовности
     */
    public static final int STATE_IDLE = 0;
    
    /**
     * Состояние занятости
     */
    public static final int STATE_ACTIVE = 1;
    
    
    /**
     * Общее число байтов, которые нужно скачать/загрузить
     */
    private volatile long totalSize;
    
    /**
     * Число байтов, скачанное/загруженное в текущий файл. По завершении загрузки файл 
     * добавляется в completedBytes.
     */
    private volatile long currentFileProgress;
    
    /**
     * Общее число загруженных/скачанных файлов
     */
    private volatile int completedFiles;
    
    /**
     * Число байтов, скачанное/загруженное в остальные файлы.
     */
    private long completedBytes = 0;
    
    /**
     * Число пропущенных файлов
     */
    private volatile int skippedFiles;
    
    /**
     * Файл, в который производится запись
     */
    private File progressFile;
    
    /**
     * Сервис остановлен, и прогресс не учитывается. Возобновление работы - через resume
     * или startSession.
     */
    private volatile boolean paused = true;
    
    /**
     * Текущий процент
     */
    private double percentage;
    
    /**
     * Текущее состояние сессии. Либо простаивает, либо активна
     */
    private int state;
    
    /**
     * Флаг, влияющий на запись данных.
     */
    private boolean writeToFile = true;
    
    /**
     * Сообщение, которое пишется в файл вместо цифр процентов.
     */
    private String statusMessage;
    
    /**
     * Приватный конструктор для паттерна Singleton.<br/>
     * Создает ProgressMonitor с параметрами по умолчанию.
     */
    private ProgressMonitor() {
        progressFile = new File(AppConfig.getProgressFilePath());
    }
    
    /**
     * While paused, commitCurrentFile and setCurrentFileProgress do nothing. setMessage still
     * writes.
     */
    public void pause() {
        this.paused = true;
    }
    
    public void resume() {
        this.paused = false;
    }
    
    /**
     * Перенос данных из current в completed
     */
    public void commitCurrentFile() {
        if (paused) {
            return;
        }
        // Call this once per finished file. A repeated call adds 0, because the current value is
        // reset.
        completedBytes += currentFileProgress;
        currentFileProgress = 0;
    }
    
    /**
     * Поставить сообщение, которое будет выводиться вместо процентов
     * @param message сообщение, если не null
     */
    public void setMessage(String message) {
        this.statusMessage = message;
        writeProgress();
    }
    
    /**
     * Получить данные о текущем файле
     * @return число байтов, переданных в текущем файле
     */
    public long getCurrentFileProgress() {
        return currentFileProgress;
    }
    
    /**
     * Передать данные о текущем файле
     * @param currentFileProgress число байтов, переданных в текущем файле
     */
    public void setCurrentFileProgress(long currentFileProgress) {
        if (paused) {
            return;
        }
        
        // startSession must set a non-zero total before progress is reported, since writeProgress
        // divides by it.
        if (totalSize == 0) {
            throw new IllegalStateException("Total file size not defined");
        }
        
        // Clears any status message so the file shows numbers again.
        setMessage(null);
        
        this.currentFileProgress = currentFileProgress;
        writeProgress();
    }

    /**
     * Запись данных о сессии в файл, с повторными попытками при недоступности файла
     */
    private void writeProgress() {
        
        FileWriter writer = null;
        String outMessage;
        int i = 0;
        
        while (true) {
            try {
                if (statusMessage == null) {
                    // For example, 300 completed plus 200 current of 1000 gives 50.0. With 2
                    // skipped and 7 completed files the file reads "50.0 2 7". A total of 0 gives
                    // NaN.
                    percentage = ((double)(completedBytes + currentFileProgress)) / totalSize * 100;   
                    
                    StringBuilder sb = new StringBuilder();
                    sb.append(percentage)
                            .append(" ")
                            .append(skippedFiles)
                            .append(" ")
                            .append(completedFiles);
                    
                    outMessage = sb.toString();
                }
                else {
                    outMessage = statusMessage;
                }
                
                if (writeToFile) {
                    // FileWriter truncates the file, so it always holds only the latest line.
                    writer = new FileWriter(progressFile);
                    writer.write(outMessage);
                }
                return;
                
            } catch (FileNotFoundException e) {
                // A file that exists but cannot be opened is retried 10 times, 30 ms apart (about
                // 300 ms), before failing. If the file does not exist, this fails at once.
                if (i == MAX_RETRIES || !progressFile.exists()){
                    throw new CodedRuntimeException("Error on writing progress information", ErrorCode.ERROR_ON_WRITING_PROGRESS, e);
                }

                try {
                    Thread.sleep(30);
                    i++;
                } catch (InterruptedException ex) {
                    throw new CodedRuntimeException("Error on progress file accessing", ErrorCode.INTERNAL_ERROR, ex);
                }
           } catch (IOException e) {
               throw new CodedRuntimeException("Error on writing progress information", ErrorCode.ERROR_ON_WRITING_PROGRESS, e);
           }finally {
                // Closing here flushes the text. It also runs after the return above.
                IOUtils.closeQuietly(writer);
           }
        }
    }
    
    /**
     * Общее число байтов сессии
     * @return общее число байтов
     */
    public long getTotalSize() {
        return totalSize;
    }
    
    /**
     * Начало сессии
     * @param totalFilesSize общее число байтов сессии
     */
    public void startSession(long totalFilesSize) {
        // Only byte counts are reset. Completed and skipped file counts carry over from earlier
        // sessions unless setCompletedFiles is called.
        totalSize = totalFilesSize;
        completedBytes = 0;
        currentFileProgress = 0;
        
        paused = false;
        
        setMessage(null);
        // A session starts idle. markActive must be called separately.
        markIdle();
    }
    
    /**
     * Увеличить счетчик завершенных файлов.
     */
    public void incrementCompletedFiles() {
        completedFiles++;
    }
    
    public void setCompletedFiles(int completedFiles) {
        this.completedFiles = completedFiles;
    }
    
    public void incrementSkippedFiles() {
        skippedFiles++;
    }
    
    /**
     * Заново получить путь к файлу прогресса.
     */
    public void resetProgressFile() {
        // The constructor reads the path only once, so call this after the configured path
        // changes.
        progressFile = new File(AppConfig.getProgressFilePath());
    }

    public double getPercentage() {
        return percentage;
    }
    
    public void markIdle() {
        state = STATE_IDLE;
    }
    
    public void markActive() {
        state = STATE_ACTIVE;
    }
    
    public int getState() {
        return state;
    }   
}
