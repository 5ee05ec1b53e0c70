/*
 * Maps range_dictionary items made of a key alone, with type as hash key and id as range key. All
 * ids of one type can therefore be read by querying on the type.
 */
package com.ixratec.s3manager;

import com.amazonaws.services.dynamodb.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBRangeKey;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBTable;

@DynamoDBTable(tableName = "range_dictionary")
public class RangeDictionaryEntry {

	private String type;
	private String id;

	@DynamoDBHashKey(attributeName = "type")
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@DynamoDBRangeKey(attributeName = "id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
