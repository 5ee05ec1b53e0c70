/*
 * Maps one row of "patient_doctors", with the patient id as hash key and the doctor id as range
 * key, so one patient can have several doctor rows.
 */
package com.ixratec.s3manager;

import com.amazonaws.services.dynamodb.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBRangeKey;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBTable;

@DynamoDBTable(tableName = "patient_doctors")
public class PatientDoctor {
	
	private String patId;
	private String docId;
	
	/**
	 * Takes the doctor id first, the reverse of the key order.
	 */
	public PatientDoctor(String docId, String patId) {
		setDocId(docId);
		setPatId(patId);
	}
	
	public PatientDoctor() 
	{}
	
	@DynamoDBHashKey(attributeName = "id") public String getPatId() {
		return patId;
	}
	public void setPatId(String patId) {
		this.patId = patId;
	}
	
	@DynamoDBRangeKey(attributeName = "doc_id") public String getDocId() {
		return docId;
	}
	public void setDocId(String docId) {
		this.docId = docId;
	}

}
