/*
 * Holds one share of a record with a doctor and converts it to a single delimited string and back;
 * the class has no DynamoDB mapping of its own. marshallToString writes five fields in a fixed
 * order: record id, doctor id, timestamp in epoch milliseconds, comment and the show-personal-data
 * flag, joined by SPLITTER. parseToEntity reads the same order back, so the two methods must
 * change together. convertToRecievedSharedEntity hands the same values to a RecievedSharedEntity.
 */
package com.ixratec.ddbmanager.entities;

import java.util.Date;

import org.apache.commons.lang.StringUtils;

public class SharedEntity {
    
    private String recordId;
    private String doctorId;
    private Date timestamp;
    private String comment;
    private Boolean showPersonalData;
    
    /**
     * A multi-character separator. A field that contains this exact sequence adds extra parts to
     * the split, and parseToEntity then returns null.
     */
    private static final String SPLITTER = ".|!#!|.";
    
    public SharedEntity() {
    }
    
    /**
     * The timestamp is taken from the current clock when the object is constructed.
     */
    public SharedEntity(String recordId, String doctorId, String comment, boolean showPersonalData) {
        this.recordId = recordId;
        this.doctorId = doctorId;
        this.comment = comment;
        this.timestamp = new Date();
        this.showPersonalData = showPersonalData;
    }
    
    public RecievedSharedEntity convertToRecievedSharedEntity() {
        
        // Passes doctorId before recordId and the timestamp as a decimal millisecond string. The
        // timestamp must be set, or getTime throws NullPointerException.
        return new RecievedSharedEntity(
            this.doctorId, this.recordId, Long.toString(this.timestamp.getTime()), this.comment, this.showPersonalData);
        
    }
    
    /**
     * Returns null for null, empty or whitespace-only input, and for any string that does not
     * split into exactly five parts. A non-numeric timestamp part throws NumberFormatException
     * instead.
     */
    public static SharedEntity parseToEntity(String sharedStr) {
        
        SharedEntity sharedEntity = null;
        
        if (!StringUtils.isBlank(sharedStr)) {
            
            // split on the whole separator so that fields may contain '.', '|', '!' or '#'
            String shared[] = StringUtils.splitByWholeSeparatorPreserveAllTokens(sharedStr, SPLITTER);
    
            // Empty parts are kept, so "r.|!#!|.d.|!#!|.1000.|!#!|..|!#!|.true" still gives five
            // parts, with an empty comment in the fourth.
            if (shared.length == 5) {
                
                String recordId = shared[0];
                String doctorId = shared[1];
                String timestamp = shared[2];
                String comment = shared[3];
                String showPersonalData = shared[4];
                
                sharedEntity = new SharedEntity();
                
                sharedEntity.setRecordId(recordId);
                sharedEntity.setDoctorId(doctorId);
                sharedEntity.setTimestamp(new Date(Long.parseLong(timestamp)));
                // An empty comment comes back as null, which reverses the empty string that
                // marshallToString writes for a null comment.
                sharedEntity.setComment(StringUtils.defaultIfEmpty(comment, null));
                // Only "true", in any letter case, yields true; any other text, such as "yes",
                // yields false.
                sharedEntity.setShowPersonalData(Boolean.valueOf(showPersonalData));
                
            }
            
        }
        
        return sharedEntity;
        
    }
    
    /**
     * Returns null for a null entity. The timestamp and showPersonalData must be non-null because
     * both are dereferenced. A null comment is written as an empty string, and a null id is
     * written as the text null by String.format.
     */
    public static String marshallToString(SharedEntity sharedEntity) {
        
        String sharedStr = null;
        
        if (sharedEntity != null) {
            
            sharedStr = String.format(
                "%s%s%s%s%s%s%s%s%s",
                    sharedEntity.getRecordId(), SPLITTER,
                    sharedEntity.getDoctorId(), SPLITTER,
                    Long.toString(sharedEntity.getTimestamp().getTime()), SPLITTER,
                    StringUtils.defaultString(sharedEntity.comment), SPLITTER,
                    sharedEntity.showPersonalData.toString()
                );
            
        }
        
        return sharedStr;
        
    }

    public Boolean getShowPersonalData() {
        return showPersonalData;
    }

    public void setShowPersonalData(Boolean showPersonalData) {
        this.showPersonalData = showPersonalData;
    }

    public String getRecordId() {
        return recordId;
    }
    
    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }
    
    public String getDoctorId() {
        return doctorId;
    }
    
    public void setDoctorId(String doctorId) {
        this.doctorId = doctorId;
    }
    
    public Date getTimestamp() {
        return timestamp;
    }
    
    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
    
    public String getComment() {
        return comment;
    }
    
    public void setComment(String comment) {
        this.comment = comment;
    }
    
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("- Shared -").append('\n');
        builder.append("Record: ").append(this.recordId).append('\n');
        builder.append("Doctor: ").append(this.doctorId).append('\n');
        // Calls toString on the timestamp directly, so an entity without a timestamp cannot be
        // printed.
        builder.append("Date: ").append(this.timestamp.toString()).append('\n');
        builder.append("Comment: ").append(this.comment).append('\n');
        builder.append("Show personal data: ").append(this.showPersonalData).append('\n');
        return builder.toString();
    }
}
