/*
 * Maps one row of the DynamoDB "user_keys" table, which holds a key string per user id and an
 * Integer signed marker. The setters store values as given, with no empty-string handling.
 */
package com.ixratec.s3manager;

import com.amazonaws.services.dynamodb.datamodeling.DynamoDBAttribute;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBTable;

@DynamoDBTable(tableName = "user_keys")
public class UserKeys {

	private String id;
	private String key;
	private Integer signed;
	
	@DynamoDBHashKey(attributeName = "id") public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	
	@DynamoDBAttribute(attributeName = "key") public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	
	@DynamoDBAttribute(attributeName = "signed") public Integer getSigned() {
		return signed;
	}
	public void setSigned(Integer signed) {
		this.signed = signed;
	}
	
}
