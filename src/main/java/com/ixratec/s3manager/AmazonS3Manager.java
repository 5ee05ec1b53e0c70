/*
 * Wraps an AWS S3 client to list, read, upload, download and delete objects, retrying connection
 * failures after ten-second waits and reporting progress and bad-connection messages to a
 * ProgressMonitor. The S3 client and transfer manager are built lazily, and uploads discard both
 * after each attempt. Uploads may compress a file first, falling back from FreeArc to XZ to ZIP,
 * record the compression as the content type and store the uploaded file's MD5 in user metadata.
 * Downloads read that content type to choose a decompressor, resume partial files with ranged
 * requests and check the MD5 or ETag. close stops a running download.
 */
package com.ixratec.s3manager;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSSessionCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AccessControlList;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.Grant;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.Owner;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.transfer.Transfer;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.Upload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmazonS3Manager implements S3Manager {
    /**
     * Built on first use by getS3Client and set back to null after every upload attempt, so later
     * calls create a new client.
     */
    private AmazonS3 s3Client;
    private AWSCredentials credentials;
    /**
     * Also rebuilt lazily and cleared after each upload attempt, together with s3Client.
     */
    private TransferManager transferManager;
    /**
     * Silent in server mode, otherwise the monitor returned by ProgressMonitor.getInstance.
     */
    private ProgressMonitor progressTracker;
    private static final int HTTP_NOT_FOUND = 404;
    /**
     * 10 * 1000 = 10 000 ms, the wait before a retry after a connection failure.
     */
    private static final long RETRY_DELAY_MS = 10*1000L;

    private static final Logger log = LoggerFactory.getLogger(AmazonS3Manager.class);

    /**
     * Set true when downloadFile starts and cleared by close, possibly from another thread;
     * volatile lets the download loop see the change between buffer reads.
     */
    private volatile boolean transferring;

    /**
     * Returns a new manager with the same credentials rather than this one, so it has its own
     * clients and its own transferring flag.
     */
    @Override
    public S3Manager getClient() {
        return new AmazonS3Manager(credentials);
    }

    public AmazonS3 getS3Client() {
        // With a client configuration from AppConfig the client uses it and logs the proxy
        // settings; otherwise it connects directly.
        if (s3Client == null) {
            if (AppConfig.getClientConfiguration() != null) {
                s3Client = new AmazonS3Client(credentials, AppConfig.getClientConfiguration());
                log.debug("Proxy enabled: host {}, port {}, user {}", AppConfig.getProxyHost(), AppConfig.getProxyPort(),
                		AppConfig.getProxyUserName());
            } else {
                s3Client = new AmazonS3Client(credentials);
                log.debug("Direct connection enabled");
            }
        }
        return s3Client;
    }

    public TransferManager getTransferManager() {
        if (transferManager == null) {
            // Wraps whatever S3 client is current, so after uploadWithChecksum clears both fields
            // a fresh pair is built together.
            transferManager = new TransferManager(getS3Client());
        }
        return transferManager;
    }

    public AmazonS3Manager(Credentials key) {
        // Turns the access and secret key pair into basic AWS credentials and delegates to the
        // credentials constructor.
        this(new BasicAWSCredentials(key.getAccessKey(), key.getSecretKey()));
    }

    public AmazonS3Manager(AWSCredentials credentials) {
        this.credentials = credentials;
        if (AppConfig.getServerMode())
            progressTracker = ProgressMonitor.createSilent();
        else
            progressTracker = ProgressMonitor.getInstance();
    }

    public AmazonS3Manager(AWSSessionCredentials credentials) {
        this.credentials = credentials;
        if (AppConfig.getServerMode())
            progressTracker = ProgressMonitor.createSilent();
        else
            progressTracker = ProgressMonitor.getInstance();
    }

    @Override
    public String getObjectUrl(String bucket, String prefix, String marker) {
        StringBuilder builder = new StringBuilder();
        // Produces one line per object under the prefix after the marker, in the form "key etag".
        List<S3ObjectSummary> summaries = listObjects2(bucket, prefix, marker);
        for (S3ObjectSummary summary : summaries) {
            builder.append(summary.getKey()).append(" ").append(summary.getETag()).append('\n');
        }
        return builder.toString();
    }

    @Override
    public List<S3ObjectSummary> listObjects2(String bucket, String prefix, String marker) {
        ListObjectsRequest request = new ListObjectsRequest();
        request.setBucketName(bucket);
        request.setPrefix(prefix);
        request.withMarker(marker);
        List<S3ObjectSummary> result = null;
        ObjectListing objects = null;
        // Loops until a full listing succeeds: client errors wait ten seconds and retry, service
        // errors other than 404 and access denied retry at once.
        while (true) {
            try {
                objects = getS3Client().listObjects(request);
                // The first page's list is used as the accumulator and each following page is
                // appended, so the result holds every key of a truncated listing.
                result = objects.getObjectSummaries();
                while (objects.isTruncated()) {
                    objects = getS3Client().listNextBatchOfObjects(objects);
                    result.addAll(objects.getObjectSummaries());
                }
                break;
            } catch (AmazonServiceException e) {
                // The mapper runs before the status checks; here only a 404 or the access-denied
                // error code is rethrown.
                AmazonErrorMapper.translateException(e);
                if (e.getStatusCode() == HTTP_NOT_FOUND)
                    throw e;
                if (ACCESS_DENIED.equals(e.getErrorCode()))
                    throw e;
            } catch (AmazonClientException e) {
                log.warn("AmazonClientException caught, retry getting summaries list", e);
                // The user sees the bad-connection message before the ten-second wait.
                progressTracker.setMessage(AppConfig.getBadConnectionMessage());
                try {
                    Thread.sleep(RETRY_DELAY_MS);
                } catch (InterruptedException e1) {
                    // An interrupt during the wait ends the retry loop with an internal error
                    // instead of retrying.
                    throw new CodedRuntimeException("Error on waiting connection", ErrorCode.INTERNAL_ERROR, e1);
                }
            }
        }
        return result;
    }

    @Override
    public void downloadFile(String bucket, String objectName, File file) {
    	log.debug("Old download");
        // A non-zero s3Length means "resume"; it is set only when the local file is shorter than
        // the object.
        long s3Length = 0;
        ObjectMetadata meta = getObjectMetadata2(bucket, objectName);
        // Example: a 400-byte local file and a 1000-byte object give s3Length 1000, so the request
        // asks for bytes from 400 onward and they are appended.
        if (meta != null && file.length() < meta.getContentLength()) {
            s3Length = meta.getContentLength();
        }

        transferring = true;
    	while (true) {
    	    InputStream in = null;
    	    OutputStream out = null;
    	    GetObjectRequest request = new GetObjectRequest(bucket, objectName);

    	    // When the local file is not shorter, s3Length drops to 0 and the file is rewritten
    	    // from byte zero; this also covers the pass after a checksum mismatch, where both
    	    // lengths are equal.
    	    if (s3Length != 0 && file.length() < s3Length) {
    	        request.setRange(file.length(), s3Length);
    	        log.debug("Download from {} byte", file.length());
    	    } else {
    	        s3Length = 0;
    	        log.debug("Download from beginning");
    	    }

    	    try {
    	        S3Object object = getS3Client().getObject(request);
    	        in = object.getObjectContent();
    	        long progress = 0L;
    	        // Append mode when resuming, with progress starting at the bytes already on disk;
    	        // otherwise the file is truncated.
    	        if (s3Length == 0) {
                    out = new FileOutputStream(file);
    	        } else {
    	            out = new FileOutputStream(file, true);
    	            progress = file.length();
    	        }
    	        byte buf[] = new byte[1024];
    	        int len;
                long cycles = 0;
    	        // Stops reading as soon as close clears transferring, leaving the partial file on
    	        // disk.
    	        while ((len = in.read(buf)) > 0) {
    	            if (!transferring)
    	                break;
    	            out.write(buf, 0, len);
    	            progress += len;
    	            // Progress is pushed on the 101st read and then on every 100th read, about
    	            // every 100 KB with the 1024-byte buffer, and once more after the stream ends.
    	            if (cycles == 100) {
    	                System.out.println(progress);
    	                progressTracker.setCurrentFileProgress(progress);
    	                cycles = 0;
    	            }
    	            cycles++;
    	        }
    	        System.out.println(progress);
    	        progressTracker.setCurrentFileProgress(progress);
    	    } catch (AmazonServiceException e) {
    	        AmazonErrorMapper.translateException(e);
    	        e.printStackTrace();
    	        if (e.getStatusCode() == HTTP_NOT_FOUND) {
    	            throw e;
    	        }
    	    } catch (AmazonClientException e) {
    	        // Client and socket errors wait ten seconds and restart the loop, which resumes
    	        // from the current file length.
    	        log.warn("AmazonClientException caught, retry transfer", e);
    	        progressTracker.setMessage(AppConfig.getBadConnectionMessage());
    	        try {
    	            Thread.sleep(RETRY_DELAY_MS);
    	        } catch (InterruptedException e1) {
    	            throw new CodedRuntimeException("Error on waiting connection", ErrorCode.INTERNAL_ERROR, e1);
    	        }
    	        continue;
    	    } catch (SocketException e) {
    	        log.warn("SocketException caught, retry transfer", e);
    	        progressTracker.setMessage(AppConfig.getBadConnectionMessage());
    	        try {
    	            Thread.sleep(RETRY_DELAY_MS);
    	        } catch (InterruptedException e1) {
    	            throw new CodedRuntimeException("Error on waiting connection", ErrorCode.INTERNAL_ERROR, e1);
    	        }
    	        continue;
    	    } catch (SocketTimeoutException e) {
    	        // A read timeout skips the wait and goes straight to the length check, which
    	        // resumes if bytes are still missing.
    	        log.warn("SocketException caught, try to verify checksum", e);
    	        //no sleep here
    	    } catch (IOException ex) {
    	        // Any other I/O error, such as a failed local write, aborts the download.
    	        throw new CodedRuntimeException("Error on file downloading", ErrorCode.IO_ERROR, ex);
    	    } finally {
    	        // Both streams are closed before any retry, so the next pass can reopen the file
    	        // for append or overwrite.
    	        IOUtils.closeQuietly(in);
    	        IOUtils.closeQuietly(out);
    	    }
            // After close, the flag is set back to true so this manager can download again, and
            // the loop ends without the length or checksum check.
            if (!transferring) {
                transferring = true;
                log.info("Download interrupted");
                System.out.println("Download interrupted");
                break;
            }
            // Lengths are compared against fresh metadata; a shorter file loops back and resumes
            // from its current length.
            meta = getObjectMetadata2(bucket, objectName);
            s3Length = meta.getContentLength();
            if (file.length() != s3Length)
                continue;
            String md5 = null;
            try {
                md5 = HashUtils.md5Hex(file);
            } catch (CodedException e) {
                throw new CodedRuntimeException("Error on checking file hash sum", ErrorCode.ERROR_HASHSUM_CALCULATION, e);
            }
            log.debug("Got meta {}", meta.getUserMetadata());
            String s3Checksum = meta.getUserMetadata().get("compressed_md5_checksum");
            String etag = meta.getETag();
            // Accepts the file when its MD5 matches the ETag or the stored
            // compressed_md5_checksum, or when no checksum is stored; on a mismatch the loop runs
            // again and, since the lengths now match, downloads from the beginning.
            if (md5.equalsIgnoreCase(etag) || md5.equalsIgnoreCase(s3Checksum) || StringUtils.isBlank(s3Checksum)) {
                log.debug("Hash check sum is equals: {}, {}, resume", md5, s3Checksum);
    	        break;
    	    } else {
                log.debug("Hash check sum is not equals: s3  {}, local md5 {}, retry...", s3Checksum, md5);
    	    }
    	}
    	
    	progressTracker.commitCurrentFile();
    	log.info("{} downloaded from {} into \"{}\"", objectName, bucket, file.getAbsolutePath());
        System.out.println("Download finished");
    }

    @Override
    public InputStream openObjectStream(String bucket, String objectName) throws CompressionException {
        // A missing object gives a null stream instead of an exception, because the metadata
        // lookup returns null on 404.
        ObjectMetadata metaObj = getObjectMetadata2(bucket, objectName);
        if (metaObj == null)
            return null;
        String mime = metaObj.getContentType();
        Compressor compressor = null;
        // The content type chooses the decompressor; any type other than FreeArc, XZ, ZIP and NONE
        // is treated as ZIP.
        if (CompressionType.FREEARC.getMimeType().equals(mime)) {
            try {
                compressor = new FreeArcCompressor();
            } catch (ResourceException e) {
                throw new CodedRuntimeException("Can't decompress file", ErrorCode.DECOMPRESSING_ERROR, e);
            }
        } else if (CompressionType.XZ.getMimeType().equals(mime)) {
            compressor = new XzCompressor();
        } else if (CompressionType.ZIP.getMimeType().equals(mime)) {
            compressor = new ZipCompressor();
        } else if (!CompressionType.NONE.getMimeType().equals(mime)) {
            compressor = new ZipCompressor();
        }
        GetObjectRequest request = new GetObjectRequest(bucket, objectName);
        S3Object object = getS3Client().getObject(request);
        InputStream retStream = null;
        // The returned stream reads the live object content, so the caller owns it and must close
        // it.
        if (object != null) {
            if (compressor != null)
                retStream = compressor.openDecompressStream(object.getObjectContent());
            else
                retStream = object.getObjectContent();
        }
        return retStream;
    }

    /**
     * Uploads through the transfer manager and repeats the whole upload after each failed attempt,
     * with the file's MD5 stored under compressed_md5_checksum, the key downloadFile checks.
     */
    private void uploadWithChecksum(String bucket, String objectName, File file, Map<String,String> meta, CompressionType compressionType) {
        String md5 = null;
        try {
            md5 = HashUtils.md5Hex(file);
        } catch (CodedException e1) {
            throw new CodedRuntimeException("Can't calculate MD5", ErrorCode.ERROR_HASHSUM_CALCULATION, e1);
        }

        // A map passed in by the caller is changed in place: it gains the checksum entry.
        if (meta == null)
            meta = new HashMap<String, String>();
        if (compressionType == null)
            compressionType = CompressionType.NONE;
        meta.put("compressed_md5_checksum", md5);

        // The object's existing user metadata is kept, and entries given here replace keys of the
        // same name.
        ObjectMetadata metaObj = mergeUserMetadata(bucket, objectName, meta);
        log.debug("Putted values {}", metaObj.getUserMetadata());
        metaObj.setContentType(compressionType.getMimeType());
        PutObjectRequest request = new PutObjectRequest(bucket, objectName, file);
        request.setMetadata(metaObj);
        log.debug("Start uploading {} to {} into {}", file.getAbsolutePath(), bucket, objectName);
        while (true) {
            Upload upload = getTransferManager().upload(request);
            long progress = 0L;
            // Polls every 100 ms to feed the progress monitor while the transfer runs.
            while (!upload.isDone()) {
                progress = upload.getProgress().getBytesTransfered();
                System.out.println(progress);
                progressTracker.setCurrentFileProgress(progress);
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    throw new CodedRuntimeException("Error on sleeping at uploading", ErrorCode.INTERNAL_ERROR, e);
                }
            }
            progress = upload.getProgress().getBytesTransfered();
            progressTracker.setCurrentFileProgress(progress);
            // TransferManager.shutdownNow also shuts down the S3 client it wraps, so both fields
            // are cleared and the next call builds new ones; this happens after every attempt,
            // successful or not.
            getTransferManager().shutdownNow();
            transferManager = null;
            s3Client = null;
            // A failed transfer waits ten seconds and resubmits the same request, with no limit on
            // attempts.
            if (upload.getState() == Transfer.TransferState.Failed) {
                progressTracker.setMessage(AppConfig.getBadConnectionMessage());
                try {
                    Thread.sleep(RETRY_DELAY_MS);
                } catch (InterruptedException e) {
                    throw new CodedRuntimeException("Error on bad connection waiting", ErrorCode.INTERNAL_ERROR, e);
                }
                continue;
            }
            break;
        }
        progressTracker.commitCurrentFile();
    }

    @Override
    public void uploadContent(String bucket, String objectName, String fileName, Map<String, String> meta,
                              CompressionType compressionType) {
        // NONE gives a null compressor, and the file is then uploaded as it is.
        Compressor compressor = createCompressor(compressionType);
        String compressedFilePath = null;
        while (true) {
            if (compressor == null) {
                compressedFilePath = fileName;
                break;
            }
            try {
                compressedFilePath = compressor.compress(fileName, null);
            } catch (CompressionException e) {
                // Fallback chain: a FreeArc failure retries with XZ and an XZ failure with ZIP; a
                // ZIP failure, or one with any other type, throws.
                if (e.getCompressionType() == CompressionType.FREEARC) {
                    compressionType = CompressionType.XZ;
                    log.warn("Can't compress with freearc, switched to XZ", e);
                } else if (e.getCompressionType() == CompressionType.XZ) {
                    compressionType = CompressionType.ZIP;
                    log.warn("Can't compress with XZ, switched to ZIP", e);
                } else
                    throw new CodedRuntimeException("Error in compression", ErrorCode.COMPRESSING_ERROR, e);
                compressor = createCompressor(compressionType);
                continue;
            }
            break;
        }
        File compressedFile = new File(compressedFilePath);
        PutObjectRequest request = new PutObjectRequest(bucket, objectName, compressedFile);
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setUserMetadata(meta);
        // createCompressor may substitute ZIP when FreeArc cannot be set up, so the content type
        // follows the actual compressor class rather than the requested type.
        metadata.setContentType((compressor instanceof ZipCompressor ? CompressionType.ZIP : compressionType).getMimeType());
        request.setMetadata(metadata);
        try {
            // A single put, with no checksum metadata, progress or retry; client errors are
            // rethrown wrapped.
            getS3Client().putObject(request);
        } catch (AmazonClientException e) {
            throw new CodedRuntimeException(e);
        }
        // The compressed output is deleted only when compression was requested, so the source file
        // is kept for NONE.
        if (compressionType != CompressionType.NONE)
            FileUtils.deleteQuietly(compressedFile);
    }

    @Override
    public void close() {
        // Affects only a running download: its read loop exits at the next buffer, and
        // downloadFile resets the flag and returns.
        transferring = false;
    }

    @Override
    public void uploadFile(String bucket, String objectName, File file, Map<String, String> meta,
                                CompressionType compressionType) {
        uploadWithChecksum(bucket, objectName, file, meta, compressionType);
        log.info("\"{}\" uploaded to {} into {}", file.getAbsolutePath(), bucket, objectName);
    }

    @Override
    public void deleteObject2(String bucket, String objectName) {
        DeleteObjectRequest request = new DeleteObjectRequest(bucket, objectName);
        getS3Client().deleteObject(request);
    }

    @Override
    public String readObjectAsString(String bucket, String objectName) {
        StringBuilder builder = new StringBuilder();
        // Returns the object's ACL as text rather than its content: one three-line block per
        // grant, each block repeating the owner.
        AccessControlList acl = getS3Client().getObjectAcl(bucket, objectName);
        Set<Grant> grants = acl.getGrants();
        Owner owner = acl.getOwner();
        for(Grant grant : grants) {
            builder.append("Owner: ").append(owner.getDisplayName()).append(" ").append(owner.getId()).append('\n');
            builder.append("Permissions: ").append(grant.getPermission().toString()).append('\n');
            builder.append("Grantee: ").append(grant.getGrantee().getIdentifier()).append('\n');
        }

        return builder.toString();
    }

    @Override
    public void downloadFileToPath(String bucket, String objectName, String fileName) {
        ObjectMetadata metaObj = getObjectMetadata2(bucket, objectName);
        // Nothing is written when the object does not exist.
        if (metaObj == null)
            return;
        String mime = metaObj.getContentType();
        Compressor compressor = null;
        if (CompressionType.FREEARC.getMimeType().equals(mime)) {
            try {
                compressor = new FreeArcCompressor();
            } catch (ResourceException e) {
                throw new CodedRuntimeException("Can't decompress file", ErrorCode.DECOMPRESSING_ERROR, e);
            }
        } else if (CompressionType.XZ.getMimeType().equals(mime)) {
            compressor = new XzCompressor();
        } else if (CompressionType.ZIP.getMimeType().equals(mime)) {
            compressor = new ZipCompressor();
        } else if (!CompressionType.NONE.getMimeType().equals(mime)) {
            compressor = new ZipCompressor();
        }
        // The raw object is first downloaded into the archive directory under the destination's
        // base name; "/out/a.txt", for example, lands there as "a.txt".
        String zippedFileName = FilenameUtils.getName(fileName);
        String zippedFilePath = FilenameUtils.concat(AppConfig.getZipFilesDirectory(), zippedFileName);
        File zippedFile = new File(zippedFilePath);
        try {
            AbstractCompressor.ensureDirectoryExists();
        } catch (IOException e) {
            throw new CodedRuntimeException("Can't create directory for archives", ErrorCode.IO_ERROR, e);
        }
        downloadFile(bucket, objectName, zippedFile);
        if (compressor != null) {
            try {
                // A ContextException from decompress is handled by copying the downloaded bytes
                // unchanged to the destination.
                compressor.decompress(zippedFileName, fileName);
            } catch (ContextException e) {
                try {
                    FileUtils.copyFile(zippedFile, new File(fileName));
                } catch (IOException e1) {
                    throw new CodedRuntimeException("Error on copy non-compressed file", ErrorCode.IO_ERROR, e1);
                }
            } catch (CompressionException e) {
                throw new CodedRuntimeException("Can't decompress file", ErrorCode.DECOMPRESSING_ERROR, e);
            }
            // After either branch, the downloaded archive is removed through the compressor.
            compressor.deleteFile(zippedFileName);
        } else {
            try {
                File destFile = new File(fileName);
                FileUtils.copyFile(zippedFile, destFile);
                FileUtils.deleteQuietly(zippedFile);
            } catch (IOException e) {
                throw new CodedRuntimeException("Can't copy file to destination", ErrorCode.IO_ERROR, e);
            }
        }
    }

    /**
     * NONE, or any type without a case, gives null, meaning "upload as is"; a FreeArc setup
     * failure falls back to ZIP.
     */
    private Compressor createCompressor(CompressionType compressionType) {
        Compressor compressor = null;
        switch(compressionType) {
            case FREEARC:
                try {
                    compressor = new FreeArcCompressor();
                    log.debug("Freearc used");
                } catch (ResourceException e1) {
                    compressor = new ZipCompressor();
                    log.warn("Can't use freearc, zip used", e1);
                }
                break;
            case ZIP:
                compressor = new ZipCompressor();
                log.debug("ZIP used");
                break;
            case XZ:
                compressor = new XzCompressor();
                break;
            default:
                log.debug("No compression used as default option");
                break;
        }
        return compressor;
    }

    @Override
    public void uploadFileFromPath(String bucket, String objectName, String fileName, Map<String, String> meta,
                                        CompressionType compressionType) {
        Compressor compressor = null;
        String compressedFilePath = null;
        while (true) {
            // The compressor is rebuilt on each pass from the type, which may have been downgraded
            // by the previous failure.
            compressor = createCompressor(compressionType);
            if (compressor == null) {
                compressedFilePath = fileName;
                break;
            }
            try {
                compressedFilePath = compressor.compress(fileName, null);
            } catch (CompressionException e) {
                if (e.getCompressionType() == CompressionType.FREEARC) {
                    compressionType = CompressionType.XZ;
                    log.warn("Can't compress with freearc, switched to XZ", e);
                } else if (e.getCompressionType() == CompressionType.XZ) {
                    compressionType = CompressionType.ZIP;
                    log.warn("Can't compress with XZ, switched to ZIP", e);
                } else
                    throw new CodedRuntimeException("Error in compression", ErrorCode.COMPRESSING_ERROR, e);
                continue;
            }
            break;
        }
        // Goes through uploadFile, so unlike uploadContent this path stores the MD5 and retries
        // failed uploads; deleteLastOutput then removes the compressed output.
        uploadFile(bucket, objectName, new File(compressedFilePath), meta, compressor instanceof ZipCompressor ? CompressionType.ZIP : compressionType);
        if (compressor != null)
            compressor.deleteLastOutput();
    }

    @Override
    public ObjectMetadata getObjectMetadata2(String bucket, String objectName) {
        ObjectMetadata metaObject = null;
        while (true) {
            try {
                metaObject = getS3Client().getObjectMetadata(bucket, objectName);
            } catch (AmazonServiceException e) {
                // A 404 leaves metaObject null and reaches the break.
                if (e.getStatusCode() != HTTP_NOT_FOUND) {
                    AmazonErrorMapper.translateException(e);
                    progressTracker.setMessage(AppConfig.getBadConnectionMessage());
                    try {
                        Thread.sleep(RETRY_DELAY_MS);
                    } catch (InterruptedException e1) {
                        throw new CodedRuntimeException("Error on waiting connection", ErrorCode.INTERNAL_ERROR, e1);
                    }
                    continue;
                }
            } catch (AmazonClientException e) {
                log.warn("Error on getting metadata, continue ", e);
                progressTracker.setMessage(AppConfig.getBadConnectionMessage());
                try {
                    Thread.sleep(RETRY_DELAY_MS);
                } catch (InterruptedException e1) {
                    throw new CodedRuntimeException("Error on waiting connection", ErrorCode.INTERNAL_ERROR, e1);
                }
                continue;
            }
            break;
        }
        return metaObject;
    }

    /**
     * Starts from the object's current metadata, or an empty one when the object does not exist,
     * and overlays meta onto its user metadata.
     */
    private ObjectMetadata mergeUserMetadata(String bucket, String objectName, Map<String, String> meta) {
        ObjectMetadata metaObject = getObjectMetadata2(bucket, objectName);
        if (metaObject == null)
            metaObject = new ObjectMetadata();
        Map<String, String> metaFromObject = metaObject.getUserMetadata();
        if (metaFromObject == null) {
            metaFromObject = new HashMap<String, String>();
        }
        metaFromObject.putAll(meta);
        metaObject.setUserMetadata(metaFromObject);
        return metaObject;
    }

    @Override
    public Map<String,String> getUserMetadata(String bucket, String objectName) {
        ObjectMetadata metaObject = getObjectMetadata2(bucket, objectName);
        // Null when the object does not exist.
        return (metaObject == null) ? null : metaObject.getUserMetadata();
    }

    @Override
    public List<String> listBuckets2() {
        // Only the bucket names are returned, in the order the client lists them.
        List<Bucket> buckets = getS3Client().listBuckets();
        List<String> strBuckets = new ArrayList<String>();
        for (Bucket bucket : buckets) {
            strBuckets.add(bucket.getName());
        }
        return strBuckets;
    }

    @Override
    public ProgressMonitor getProgressMonitor() {
        return progressTracker;
    }
}
