/*
 * Stores UserSession's mapped fields in the user_active_sessions table instead.
 */
package com.ixratec.s3manager;

import com.amazonaws.services.dynamodb.datamodeling.DynamoDBTable;

@DynamoDBTable(tableName = "user_active_sessions")
public class UserActiveSession extends UserSession {

}
