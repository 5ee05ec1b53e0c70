/*
 * Binds the hashKey, rangeKey and sessionValue fields inherited from SessionBase to the
 * "user_sessions" table as id, date and session.
 */
package com.ixratec.s3manager;

import com.amazonaws.services.dynamodb.datamodeling.DynamoDBAttribute;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBIgnore;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBRangeKey;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBTable;

import java.util.Date;

@DynamoDBTable(tableName = "user_sessions")
public class UserSession extends SessionBase {

	@Override
	@DynamoDBHashKey(attributeName="id") public String getId() {
		return hashKey;
	}

	@Override
	@DynamoDBRangeKey(attributeName = "date") public String getDate() {
		return rangeKey;
	}

	@Override
	@DynamoDBIgnore public Date getDateDate() {
		// Parses the range key through Utils, so it gives null when the key is null or cannot be
		// parsed.
		return Utils.parseDate(rangeKey);
	}
	
	@Override
	@DynamoDBAttribute(attributeName = "session") public String getSession() {
		return sessionValue;
	}

}
