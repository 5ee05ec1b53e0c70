/*
 * Maps the DynamoDB "login" table, where the email is the hash key and each row gives the user id
 * and role for that address. The no-argument constructor lets the mapper create instances.
 */
package com.ixratec.s3manager;

import com.amazonaws.services.dynamodb.datamodeling.DynamoDBAttribute;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBTable;

@DynamoDBTable(tableName = "login")
public class LoginRecord {
	
	private String email;
	private String id;
	private Integer role;
	
	public LoginRecord() 
	{}	
	
	public LoginRecord(String email, String id, Integer role) {
		setEmail(email);
		setId(id);
		setRole(role);		
	}
	
	@DynamoDBHashKey(attributeName = "email") public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	
	@DynamoDBAttribute(attributeName = "id") public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	
	@DynamoDBAttribute(attributeName = "role") public Integer getRole() {
		return role;
	}
	public void setRole(Integer role) {
		this.role = role;
	}

}
