/*
 * Maps ConflictedSessionBase to table user_conflicted_sessions. It declares user_id as hash key
 * and date_rec_id as range key by overriding the getters that read the inherited userId and
 * dateSession fields.
 */
package com.ixratec.s3manager;

import com.amazonaws.services.dynamodb.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBRangeKey;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBTable;

@DynamoDBTable(tableName = "user_conflicted_sessions")
public class UserConflictedSession extends ConflictedSessionBase {

	@Override
	@DynamoDBHashKey(attributeName = "user_id")
	public String getUserId() {
		return userId;
	}

	@Override
	@DynamoDBRangeKey(attributeName = "date_rec_id")
	public String getDateSession() {
		return dateSession;
	}

}
