/*
 * Stores one patient-to-doctor link per item in "patient_doctors", with the patient id as hash key
 * (attribute id) and the doctor id as range key.
 */
package com.ixratec.ddbmanager.entities;

import com.amazonaws.services.dynamodb.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBRangeKey;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBTable;

@DynamoDBTable(tableName = "patient_doctors")
public class UserPatientDoctorsEntity {

	private String patId;
	private String docId;
	
	/**
	 * Takes the doctor id first even though the patient id is the hash key, which matches the
	 * argument order of UserDoctorPatientsEntity.
	 */
	public UserPatientDoctorsEntity(String docId, String patId) {
		this.setDocId(docId);
		this.setPatId(patId);
	}
	
	public UserPatientDoctorsEntity() {
	}

	@DynamoDBHashKey(attributeName = "id")
	public String getPatId() {
		return patId;
	}

	public void setPatId(String patId) {
		this.patId = patId;
	}

	@DynamoDBRangeKey(attributeName = "doc_id")
	public String getDocId() {
		return docId;
	}

	public void setDocId(String docId) {
		this.docId = docId;
	}

}
