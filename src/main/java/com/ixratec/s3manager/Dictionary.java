/*
 * DynamoDB mapper entity for the dictionary table. Each item is one numbered page of ids of a
 * given type, keyed by type and page number, with previous_number pointing at another page of the
 * same type.
 */
package com.ixratec.s3manager;

import com.amazonaws.services.dynamodb.datamodeling.DynamoDBAttribute;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBRangeKey;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBTable;

import java.util.Set;

/**
 * A page of ids of one type; page number -1 is the open page.
 */
@DynamoDBTable(tableName = "dictionary")
public class Dictionary {

	private String type;
	private Integer number;
	/**
	 * Stored as a DynamoDB string set, which keeps no duplicates and no order, and which DynamoDB
	 * does not allow to be empty.
	 */
	private Set<String> ids;
	private Integer previousNumber;

	@DynamoDBHashKey(attributeName = "type") public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}

	@DynamoDBRangeKey(attributeName = "number") public Integer getNumber() {
		return number;
	}
	public void setNumber(Integer number) {
		this.number = number;
	}

	@DynamoDBAttribute(attributeName = "ids") public Set<String> getIds() {
		return ids;
	}
	public void setIds(Set<String> ids) {
		this.ids = ids;
	}

	@DynamoDBAttribute(attributeName = "previous_number") public Integer getPreviousNumber() {
		return previousNumber;
	}
	public void setPreviousNumber(Integer previousNumber) {
		this.previousNumber = previousNumber;
	}
}
