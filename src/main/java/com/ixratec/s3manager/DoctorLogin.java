/*
 * DynamoDB mapper entity mapping a login to a doctor id in doctor_login; login is the only key, so
 * each login resolves to at most one id.
 */
package com.ixratec.s3manager;

import com.amazonaws.services.dynamodb.datamodeling.DynamoDBAttribute;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBTable;

@DynamoDBTable(tableName = "doctor_login")
public class DoctorLogin {

	private String login;
	private String id;

	public DoctorLogin() {
	}

	/**
	 * Takes the id first and the login second, the reverse of the field order.
	 */
	public DoctorLogin(String id, String login) {
		this.id = id;
		this.login = login;
	}

	@DynamoDBHashKey(attributeName = "login") public String getLogin() {
		return login;
	}
	public void setLogin(String login) {
		this.login = login;
	}

	@DynamoDBAttribute(attributeName = "id") public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
}
