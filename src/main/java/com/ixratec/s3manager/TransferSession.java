/*
 * Describes one task for the S3 service: a mode, a queue of TransferObjects, a running byte total,
 * display details, annotations and a database path. The methods that touch the queue, the size
 * total or the compressed flag through setCompressed are synchronized, so threads can share one
 * session. addObject and recalculateSize keep size as the sum of the queued files' lengths.
 * pollObject and removeObject don't subtract, so size still counts removed objects until
 * recalculateSize runs.
 */
package com.ixratec.s3manager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * This class is superclass for all possible type of task should be performed by S3 service
 *
 */
public class TransferSession {

    /**
     * NONE is the default until a constructor or setMode chooses another mode.
     */
    public enum TransferMode {
        UPLOAD,
        NOT_COMPRESSED_UPLOAD,
        DOWNLOAD,
        DELETE,
        PREFIX_DOWNLOAD,
        REBUILD_SESSIONS_LIST, 
        SHARE_SESSION,
        DELETE_SHARING,
        UPLOAD_PERSONAL_DATA,
        NONE
    }
    
    /**
     * Pairs a doctor's name with a comment; instances live in the list from getAnnotations.
     */
    public static class Annotation {
        private String doctor;
        private String comment;   
        public Annotation() {}
        public Annotation(String doctor, String comment) {
            this.doctor = doctor;
            this.comment = comment;
        }
        public String getDoctor() {
            return doctor;
        }
        public void setDoctor(String doctor) {
            this.doctor = doctor;
        }
        public String getComment() {
            return comment;
        }
        public void setComment(String comment) {
            this.comment = comment;
        }
    }
    
    private TransferMode mode = TransferMode.NONE;
    private long size = 0;
    private LinkedList<TransferObject> objects;
    private String displayName;
    private String listRow;
    private String bucket;
    /**
     * volatile, so isCompressed, which is not synchronized, sees the latest value that
     * setCompressed wrote from another thread.
     */
    private volatile boolean compressed = false;
    private List<Annotation> annotations;
    private String dbPath;
    

    public String getDbPath() {
        return dbPath;
    }

    public void setDbPath(String dbPath) {
        this.dbPath = dbPath;
    }

    public TransferSession(){
        objects = new LinkedList<TransferObject>();
    }

    /**
     * Objects passed here are queued without adding their lengths, so size stays 0 until
     * recalculateSize runs.
     */
    public TransferSession(String displayName, String listRow, TransferMode mode, TransferObject... objects){
        this.objects = new LinkedList<TransferObject>();
        this.displayName = displayName;
        this.listRow = listRow;
        setMode(mode);

        for(TransferObject object: objects){
            this.objects.add(object);
        }
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public synchronized void addObject(TransferObject object){
        objects.add(object);
        // getFile() must not be null. A file that doesn't exist adds 0, because File.length
        // returns 0 for it.
        size += object.getFile().length();
    }

    /**
     * Removes and returns the head of the queue, or null when the queue is empty; size is not
     * reduced.
     */
    public synchronized TransferObject pollObject(){
        return objects.poll();
    }

    /**
     * An index past the end returns null instead of throwing, while a negative index still throws
     * from LinkedList.get.
     */
    public synchronized TransferObject getObject(int index){
        TransferObject trObject = null;
        if (index < objects.size()) {
            trObject = objects.get(index);
        }
        return trObject;
    }

    /**
     * Removes the first queued element equal to trObject. TransferObject has no equals of its own,
     * so this matches only the same instance.
     */
    public synchronized boolean removeObject(TransferObject trObject) {
        return objects.remove(trObject);
    }

    public synchronized int getObjectCount(){
        return objects.size();
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getListRow() {
        return listRow;
    }

    public void setListRow(String listRow) {
        this.listRow = listRow;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public TransferMode getMode() {
        return mode;
    }

    public void setMode(TransferMode mode) {
        this.mode = mode;
    }

    public synchronized void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    /**
     * Creates the list on the first call and returns the live list, so callers add annotations to
     * it directly.
     */
    public List<Annotation> getAnnotations() {
        if (annotations == null) {
            annotations = new ArrayList<Annotation>();
        }
        return annotations;
    }

    /**
     * Resets size and sums the lengths of the files still queued, e.g. files of 100 and 250 bytes
     * give 350.
     */
    public synchronized void recalculateSize() {
        size = 0;
        for(TransferObject trObject: objects){
            size += trObject.getFile().length();
        }
    }
    
}
