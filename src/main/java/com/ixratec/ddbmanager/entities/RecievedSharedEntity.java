/*
 * Describes one record shared with a doctor, stored in the shared_records table with the receiving
 * doctor as hash key and the record as range key, so each doctor-record pair is one item. The
 * timestamp is kept as a string of epoch milliseconds. convertToSharedEntity and toString both
 * parse it back to a Date.
 */
package com.ixratec.ddbmanager.entities;

import com.amazonaws.services.dynamodb.datamodeling.DynamoDBAttribute;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBIgnore;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBRangeKey;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBTable;

import java.util.Date;

@DynamoDBTable(tableName = "shared_records")
public class RecievedSharedEntity implements DynamoDBEntity {

  /**
   * No-argument constructor for the mapper, which fills the fields through the setters.
   */
  public RecievedSharedEntity () {
  }

  /**
   * Stamps the share with the current time, written as milliseconds; for example, 1000 ms after
   * the epoch gives "1000".
   */
  public RecievedSharedEntity (String recievingDoctorId, String recordId, String comment, Boolean showPersonalData) {
    this.recievingDoctorId = recievingDoctorId;
    this.recordId = recordId;
    timestamp = Long.toString(new Date().getTime());
    this.comment = comment;
    this.showPersonalData = showPersonalData;
  }
  
  /**
   * Takes the timestamp as given. It must parse as a long, or convertToSharedEntity and toString
   * throw NumberFormatException.
   */
  public RecievedSharedEntity (String recievingDoctorId, String recordId, String timestamp, String comment, Boolean showPersonalData) {
    this.recievingDoctorId = recievingDoctorId;
    this.recordId = recordId;
    this.timestamp = timestamp;
    this.comment = comment;
    this.showPersonalData = showPersonalData;
  }

  private String recievingDoctorId;

  private String recordId;

  private String timestamp;

  private String comment;

  private Boolean showPersonalData;

  /**
   * Passes recordId before the doctor id, the reverse of this class's constructors, then sets the
   * timestamp as a Date. For example, "1000" becomes new Date(1000). A null or non-numeric
   * timestamp throws NumberFormatException.
   */
  @DynamoDBIgnore
  public SharedEntity convertToSharedEntity() {
    SharedEntity sharedEntity = new SharedEntity(
      recordId, recievingDoctorId, comment, showPersonalData);
    sharedEntity.setTimestamp(new Date(Long.parseLong(timestamp)));
    return sharedEntity;
  }

  /**
   * Saving another share with the same doctor and record replaces the earlier item, because these
   * two values form the whole key.
   */
  @DynamoDBHashKey(attributeName = "doctor")
  public String getRecievingDoctorId() {
    return recievingDoctorId;
  }

  public void setRecievingDoctorId(String recievingDoctorId) {
    this.recievingDoctorId = recievingDoctorId;
  }

  @DynamoDBRangeKey(attributeName = "record")
  public String getRecordId() {
    return recordId;
  }

  public void setRecordId(String recordId) {
    this.recordId = recordId;
  }

  @DynamoDBAttribute(attributeName = "timestamp")
  public String getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(String timestamp) {
    this.timestamp = timestamp;
  }

  @DynamoDBAttribute(attributeName = "comment")
  public String getComment() {
    return comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  @DynamoDBAttribute(attributeName = "show_personal_data")
  public Boolean getShowPersonalData() {
    return showPersonalData;
  }

  public void setShowPersonalData(Boolean showPersonalData) {
    this.showPersonalData = showPersonalData;
  }

  /**
   * Prints the timestamp as a Date, so it needs the same parsable timestamp as
   * convertToSharedEntity.
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("- Shared -\n");
    builder.append("Record: ").append(recordId).append('\n');
    builder.append("Recieving doctor: ").append(recievingDoctorId).append('\n');
    builder.append("Date: ").append(new Date(Long.parseLong(timestamp))).append('\n');
    builder.append("Comment: ").append(comment).append('\n');
    builder.append("Show personal data: ").append(showPersonalData).append('\n');

    return builder.toString();
  }
}
