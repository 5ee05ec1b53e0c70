/*
 * Maps a DynamoDB item in min_max_values, keyed by item name as hash key plus type as range key,
 * that holds one Long value. The version attribute makes the SDK mapper use optimistic locking: a
 * save from a stale copy fails and does not overwrite a newer value.
 */
package com.ixratec.s3manager;

import com.amazonaws.services.dynamodb.datamodeling.DynamoDBAttribute;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBRangeKey;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBTable;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBVersionAttribute;

@DynamoDBTable(tableName = "min_max_values")
public class MinMaxEntity {

	private String item;
	private String type;
	/**
	 * Boxed, so an absent attribute reads as null rather than 0.
	 */
	private Long value;
	private Long version;
	
	@DynamoDBHashKey(attributeName = "item")
	public String getItem() {
		return item;
	}

	public void setItem(String item) {
		this.item = item;
	}

	@DynamoDBRangeKey(attributeName = "type")
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@DynamoDBAttribute(attributeName = "value")
	public Long getValue() {
		return value;
	}

	public void setValue(Long value) {
		this.value = value;
	}

	@DynamoDBVersionAttribute(attributeName = "version")
	public Long getVersion() {
		return version;
	}

	public void setVersion(Long version) {
		this.version = version;
	}	
}
