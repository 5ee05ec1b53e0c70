/*
 * Maps the base session fields to the user_active_sessions table, using the same id and date keys
 * as the base mapping. Each override returns the inherited field unchanged and only re-declares
 * how the mapper treats it.
 */
package com.ixratec.ddbmanager.entities;

import com.amazonaws.services.dynamodb.datamodeling.DynamoDBAttribute;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBIgnore;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBRangeKey;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBTable;
import com.ixratec.s3manager.Utils;

import java.util.Date;

@DynamoDBTable(tableName = "user_active_sessions")
public class ActiveUserSessionEntity extends AbstractUserSessionEntity {
  @Override
  @DynamoDBHashKey(attributeName = "id")
  public String getId() {
    return id;
  }

  @Override
  @DynamoDBRangeKey(attributeName = "date")
  public String getDate() {
    return date;
  }

  @Override
  @DynamoDBIgnore
  public Date getDateDate() {
    return Utils.parseDate(date);
  }

  /**
   * Unlike the base mapping, which uses "dateSession", this table stores the session text under
   * the attribute name "session", so queries against this table must use that name.
   */
  @Override
  @DynamoDBAttribute(attributeName = "session")
  public String getSession() {
    return session;
  }
}
