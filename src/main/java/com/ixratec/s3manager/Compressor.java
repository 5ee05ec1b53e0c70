package com.ixratec.s3manager;

import java.io.InputStream;

/**
 * Интерфейс функций архиватора.
 *
 * Предназначен для сжатия и распаковки данных
 *
 */
public interface Compressor {

    /**
     * Сжимает файлы по пути, указанному в sourceCatalog, в архив и помещает его в папку архивов.
     *
     * @param sourceCatalog путь, в котором лежит исходник
     * @param destinationKey имя файла архива
     * @return путь созданного архива
     *
     * @throws CompressionException бросается, если исходник не найден или зашумлен. так же если ошибка при записи на dst
     */
    public String compress(String sourceCatalog, String destinationKey) throws CompressionException;

    /**
     *
     * Распаковывает данные из архива.
     *
     * @param inputFileName имя файла архива
     * @param outputFile путь, куда будет помещаться результат
     * @return ключ файла в бакете
     *
     *
     * @throws CompressionException
     */
    public String decompress(String inputFileName, String outputFile) throws CompressionException;
    
    /**
     * Stream counterpart of decompress, with no file names involved; failures surface as
     * CompressionException rather than an I/O exception.
     */
    public InputStream openDecompressStream(InputStream in) throws CompressionException;

    /**
     * Проверяет является ли файл сжатым.
     * @return true, если файл сжат данным компрессором.
     */
    public boolean isCompressed(final String filePath) throws CompressionException;

    /**
     * Deletes no more necessary archives from storage.
     * @param filename archive to delete
     * @return true if successful
     */
    public boolean deleteFile(String filename);

    /**
     * Unlike deleteFile, this takes no name, so the implementation has to remember its own last
     * output itself; returns true if successful.
     */
    public boolean deleteLastOutput();

}
