/*
 * Base for session records keyed by id (hash key) and date (range key), with the session text
 * mapped to the "dateSession" attribute. The date is stored only as a string; the Date accessors
 * convert through Utils. The converters copy all three fields into a new UserSessionEntity or
 * ActiveUserSessionEntity.
 */
package com.ixratec.ddbmanager.entities;

import com.amazonaws.services.dynamodb.datamodeling.DynamoDBAttribute;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBIgnore;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBRangeKey;
import com.ixratec.s3manager.Utils;

import java.util.Date;

public abstract class AbstractUserSessionEntity {

  protected String id;
  protected String date;
  protected String session;

  @DynamoDBHashKey(attributeName = "id")
  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  @DynamoDBRangeKey(attributeName = "date")
  public String getDate() {
    return date;
  }

  public void setDate(String date) {
    this.date = date;
  }

  /**
   * The mapper ignores this property, so the Date view is never stored; it is parsed from the date
   * string each time it is read.
   */
  @DynamoDBIgnore
  public Date getDateDate() {
    return Utils.parseDate(date);
  }

  /**
   * Writes through setDate, so the formatted string is the only state kept, and getDateDate
   * re-parses it.
   */
  public void setDateDate(Date date) {
    setDate(Utils.formatDate(date));
  }

  @DynamoDBAttribute(attributeName = "dateSession")
  public String getSession() {
    return session;
  }

  public void setSession(String session) {
    this.session = session;
  }

  @DynamoDBIgnore
  public UserSessionEntity toUserSessionEntity() {
    UserSessionEntity sess = new UserSessionEntity();
    return (UserSessionEntity) setFields(sess);
  }

  @DynamoDBIgnore
  public ActiveUserSessionEntity toActiveUserSessionEntity() {
    ActiveUserSessionEntity sess = new ActiveUserSessionEntity();
    return (ActiveUserSessionEntity) setFields(sess);
  }

  /**
   * Copies id, session and date to the target and returns that same object, so the downcasts in
   * both converters hold.
   */
  @DynamoDBIgnore
  private AbstractUserSessionEntity setFields(AbstractUserSessionEntity sess) {
    sess.setId(id);
    sess.setSession(session);
    sess.setDate(date);
    return sess;
  }

}
