/*
 * Runs a background loop that walks the sessions held by TransferRunner and, for each one not yet
 * compressed, hashes and compresses its files before marking it compressed. One compressor object
 * is shared across files: selectCompressor reuses it when the wanted type matches, and a failing
 * FreeArc or XZ compression drops to the next method, with ZIP as the last.
 */
package com.ixratec.s3manager;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueueCompressor implements Runnable {

	private Compressor compressor;
	private S3Manager s3Manager;
    private static final Logger logger = LoggerFactory
            .getLogger(QueueCompressor.class);
    /**
     * Type actually in effect; NONE means files are hashed but not compressed, and the compressor
     * object is left as it was.
     */
    private CompressionType compressionType;

	public QueueCompressor(S3Manager s3Manager) {
		this.s3Manager = s3Manager;
		// Starts from the configured default, so compressor stays null when that default is NONE.
		selectCompressor(null);
	}
	
	/**
	 * A null argument means the configured default. Example: FREEARC when FreeArcCompressor cannot
	 * start gives a ZipCompressor and ZIP; an existing compressor of the wanted kind is reused
	 * without logging.
	 */
	private void selectCompressor(CompressionType compression) {
		CompressionType comptype;
		if (compression != null) {
		    comptype = compression;
		} else {
        	comptype = AppConfig.getCompressionMethod();
        }
		logger.debug("Loaded compression type: {}", comptype);
		compressionType = comptype;
        switch (comptype) {
        case FREEARC:
        	if (!(compressor instanceof FreeArcCompressor)) {
        		try {
					compressor = new FreeArcCompressor();
					compressionType = CompressionType.FREEARC;
					logger.debug("FreeArc compression used");
				} catch (ResourceException e) {
					logger.warn("Can't run freearc, zip compression used", e);
					compressor = new ZipCompressor();
					compressionType = CompressionType.ZIP;
				}
        	}
            break;
        case XZ:
            if (!(compressor instanceof XzCompressor)) {
                compressor = new XzCompressor();
                compressionType = CompressionType.XZ;
                logger.debug("XZ compression used");
            }
            break;
        case ZIP:
        	if (!(compressor instanceof ZipCompressor)) {
        		compressor = new ZipCompressor();
        		compressionType = CompressionType.ZIP;
        		logger.debug("ZIP compression used");
        	}
        	break;
        case NONE:
        	compressionType = CompressionType.NONE;
        	logger.debug("Compression is off");
        	break;
        default:
            break;
        }
	}
	/**
	 * Scans by index until TransferRunner returns null for the next position; each session is
	 * locked while it is compressed, and notifyAll then wakes threads waiting on that session.
	 */
	private void compressSessions() throws CompressionException {
		TransferSession session = TransferRunner.getSession(0);
		int i = 1;
		while (session != null) {
			synchronized (session) {
				if (!session.isCompressed()) {
					compressSession(session);
				}
				session.notifyAll();
			}
			session = TransferRunner.getSession(i);
			i++;
		}
	}

	private void compressSession(TransferSession session) throws CompressionException {
		TransferObject trObject = session.getObject(0);
		String compressedFilePath;
		int i = 1;
		while (trObject != null) {
			// Files whose stored checksum already matches are marked to skip and recorded as
			// uncompressed.
			if (ChecksumMetadata.isChecksumCurrent(s3Manager, trObject)) {
			    trObject.setSkip(true);
			    logger.debug("{} skipped, because uploaded", trObject.getFile().getName());
			    trObject.setCompressionType(CompressionType.NONE);
			    trObject = session.getObject(i);
			    i++;
			    continue;
			}
			String md5CheckSum = null;
			// Each object's own type may replace the shared compressor; a null type brings back
			// the default.
			selectCompressor(trObject.getCompressionType());
            try {
                // The MD5 is taken from the original file, before the object is pointed at the
                // compressed one.
                md5CheckSum = HashUtils.md5Hex(trObject.getFile());
            } catch (CodedException e) {
                throw new CodedRuntimeException("Error checking hash sum",
                        ErrorCode.ERROR_HASHSUM_CALCULATION, e);
            }
            trObject.setMd5CheckSum(md5CheckSum);
			if (compressionType != CompressionType.NONE) {
				while (true) {
					try {
						compressedFilePath = compressor.compress(trObject.getFile().getAbsolutePath(), null);
					} catch (CompressionException e) {
						// fall back to the next compression method and retry
						if (e.getCompressionType() == CompressionType.FREEARC) {
							compressor = new XzCompressor();
							compressionType = CompressionType.XZ;
							continue;
						}
						if (e.getCompressionType() == CompressionType.XZ) {
							compressor = new ZipCompressor();
							compressionType = CompressionType.ZIP;
							continue;
						}
						// A ZIP failure ends the loop and, through run, the whole compressor
						// thread.
						throw e;
					}
					// From here on the object refers to the compressed file, and its compression
					// type records the method that made it.
					trObject.setFile(new File(compressedFilePath));
					break;
				}
			} else {
				compressedFilePath = trObject.getFile().getAbsolutePath();
			}
			trObject.setCompressionType(compressionType);
			trObject = session.getObject(i);
			logger.debug("Compressed file: {}", compressedFilePath);
			i++;
		}
		// Size is recomputed because compressed files have replaced the originals.
		session.recalculateSize();
		logger.info("Session size after compression: {}", session.getSize());
		session.setCompressed(true);
	}

	@Override
	public void run() {
		logger.debug("QueueCompressor started like daemon");
		try {
			while (true) {
				compressSessions();
				Thread.sleep(10);
			}
		} catch (CompressionException e) {
			throw new CodedRuntimeException("Error on compressing queue",
					ErrorCode.COMPRESSING_ERROR, e);
		} catch (InterruptedException e) {
			throw new CodedRuntimeException("Error on waiting", ErrorCode.INTERNAL_ERROR, e);
		}

	}

}
