/*
 * Maps items of the DynamoDB table shared_by_me for DynamoDBMapper through getter and setter
 * pairs, with id as hash key and session as range key. Each id and session pair is one item, so a
 * second save with the same two values writes to that same item.
 */
package com.ixratec.s3manager;

import com.amazonaws.services.dynamodb.datamodeling.DynamoDBAttribute;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBRangeKey;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBTable;

/**
 * Sender's side of a share: the session shared by me to a receiver (reverse of SharedItem).
 */
@DynamoDBTable(tableName = "shared_by_me")
public class SharedUser {

	private String id;
	private String session;
	private String date;
	private String receiverId;

	@DynamoDBHashKey(attributeName = "id") public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}

	@DynamoDBRangeKey(attributeName = "session") public String getSession() {
		return session;
	}
	public void setSession(String session) {
		this.session = session;
	}

	/**
	 * The date is a plain string attribute, stored exactly as the caller sets it.
	 */
	@DynamoDBAttribute(attributeName = "date") public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}

	@DynamoDBAttribute(attributeName = "receiver_id") public String getReceiverId() {
		return receiverId;
	}
	public void setReceiverId(String receiverId) {
		this.receiverId = receiverId;
	}
}
