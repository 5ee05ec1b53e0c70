package com.ixratec.s3manager;

import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 *
 * Интерфейс обертки над S3-клиентом. 
 * 
 */
public interface S3Manager {
    
    /**
     * Обозначение ошибки "доступ запрещен".
     */
    public static final String ACCESS_DENIED = "AccessDenied";
    
    /**
     * Геттер
     * @return S3-клиент
     */
    public S3Manager getClient();
    
    /**
     * Получить URL для выбранного бакета. Иначе говоря, путь до файла
     * @param bucketName имя бакета
     * @param s3filename имя файла
     * @return полный путь до файла
     */
    public String getObjectUrl(String bucketName, String s3filename, String extractExpiration);    
    
    /**
     * Получить список объектов, лежащих в бакете
     * @param bucketName имя бакета
     * @param keyPrefix префикс с параметрами сессии
     * @param nextContinuationToken токен продолжения листинга
     * @return список объектов
     */
    public List<S3ObjectSummary> listObjects2(String bucketName, String keyPrefix, String nextContinuationToken);
    
    /**
     * Получить метаданные, записанные с файлом
     * @param bucketName имя бакета
     * @param keyName полный путь до файла
     * @return список метаданных
     */
    public ObjectMetadata getObjectMetadata2(String bucketName, String keyName);
    
    /**
     * Получить пользовательские метаданные - то, что записываем туда вручную
     * @param bucketName имя бакета
     * @param keyName полный путь до файла
     * @return список пользовательских метаданных
     */
    public Map<String, String> getUserMetadata(String bucketName, String keyName);
    
    /**
     * Скачивает файл из S3
     * @param bucketName имя бакета
     * @param keyName полный путь до файла
     * @param localFile имя локального файла, куда сохранять в случае успеха
     */
    public void downloadFile(String bucketName, String keyName, File localFile);
    
    /**
     * Вернуть инпут стрим с указанного объекта
     * @param bucketName имя бакета
     * @param keyName полный путь до файла
     * @return инпут стрим
     */
    public InputStream openObjectStream(String bucketName, String keyName) throws CompressionException;
    
    /**
     * Загрузить файл в S3
     * @param bucketName имя бакета
     * @param keyName полный путь до файла сессии
     * @param localFile локальный файл
     * @param metadata метаданные для записи с файлом
     * @param compressionType тип компрессии
     */
    public void uploadFile(String bucketName, String keyName, File localFile, Map<String, String> metadata,
                           CompressionType compressionType);

    /**
     * Скачивает файл из S3 в указанный путь
     * @param bucketName имя бакета
     * @param keyName полный путь до файла
     * @param localFile имя локального файла, куда сохранять в случае успеха
     */
    public void downloadFileToPath(String bucketName, String keyName, String localFile);

    /**
     * Загрузить файл в S3 из указанного пути
     * @param bucketName имя бакета
     * @param keyName полный путь до файла сессии
     * @param localFile локальный файл
     * @param metadata метаданные для записи с файлом
     * @param compressionType тип компрессии
     */
    public void uploadFileFromPath(String bucketName, String keyName, String localFile, Map<String, String> metadata,
                                    CompressionType compressionType);
    
    /**
     * Загрузить контент в S3 напрямую
     * @param bucketName имя бакета
     * @param keyName полный путь до файла сессии
     * @param contents содержимое для загрузки
     * @param metadata метаданные для записи с файлом
     * @param compressionType тип компрессии
     */
    public void uploadContent(String bucketName, String keyName, String contents, Map<String, String> metadata,
                             CompressionType compressionType);
    
    /**
     * Закрыть коннект
     */
    public void close();
    
    /**
     * Удалить файл из S3
     * @param bucketName имя бакета
     * @param keyName полный путь до файла
     */
    public void deleteObject2(String bucketName, String keyName);
    
    /**
     * Скачать текстовый файл и прочитать его в строку
     * @param bucketName имя бакета
     * @param keyName полный путь до файла
     * @return строка с содержимым файла
     */
    public String readObjectAsString(String bucketName, String keyName);
    
    /**
     * Получить список бакетов
     * @return список бакетов
     */
    public List<String> listBuckets2();
    
    /**
     * Получить монитор передачи файлов
     * @return монитор передачи файлов
     */
    public ProgressMonitor getProgressMonitor();
}
