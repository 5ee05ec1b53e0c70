/*
 * Maps one shared entry in "user_shared". The id is the hash key that groups entries, and the date
 * string is the range key that orders them. Because the Utils format puts the year first, string
 * order follows time order.
 */
package com.ixratec.s3manager;

import com.amazonaws.services.dynamodb.datamodeling.DynamoDBAttribute;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBIgnore;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBRangeKey;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBTable;

import java.util.Date;

@DynamoDBTable(tableName = "user_shared")
public class SharedItem {

	private String id;
	private String date;
	private String session;
	private String comment;
	private String sender;
	
	@DynamoDBAttribute(attributeName = "sender") public String getSender() {
		return sender;
	}
	public void setSender(String sender) {
		this.sender = sender;
	}

	@DynamoDBHashKey(attributeName = "id") public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	
	@DynamoDBRangeKey(attributeName = "date") public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	
	@DynamoDBAttribute(attributeName = "session") public String getSession() {
		return session;
	}
	public void setSession(String session) {
		this.session = session;
	}
	
	@DynamoDBAttribute(attributeName = "comment") public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	
	@DynamoDBIgnore public Date getDateDate() {
		return Utils.parseDate(date);
	}
	/**
	 * Converts through Utils.formatDate, so the range key uses the same text format as the other
	 * stored dates.
	 */
	public void setDateDate(Date date) {
		setDate(Utils.formatDate(date));
	}
	
}
