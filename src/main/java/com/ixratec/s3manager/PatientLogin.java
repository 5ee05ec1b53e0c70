/*
 * Maps the patient_login DynamoDB table, where the login is the hash key and the patient id is a
 * plain attribute, so one key lookup finds the patient for a login.
 */
package com.ixratec.s3manager;

import com.amazonaws.services.dynamodb.datamodeling.DynamoDBAttribute;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBTable;
import com.ixratec.ddbmanager.entities.DynamoDBEntity;

@DynamoDBTable(tableName = "patient_login")
public class PatientLogin implements DynamoDBEntity {

	private String login;
	private String patientId;
	
	public PatientLogin() {
	}
	
	/**
	 * Takes the patient id first and the login second.
	 */
	public PatientLogin(String id, String login) {
		this.patientId = id;
		this.login = login;
	}
	
	@DynamoDBHashKey(attributeName = "login")
	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}
	
	@DynamoDBAttribute(attributeName = "id")
	public String getId() {
		return patientId;
	}
	
	public void setId(String id) {
		this.patientId = id;
	}
}
