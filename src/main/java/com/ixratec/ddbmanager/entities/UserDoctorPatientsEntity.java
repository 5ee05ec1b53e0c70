/*
 * Stores one doctor-to-patient link per item in "doctor_patients". The doctor id is the hash key,
 * in attribute id, and the patient id is the range key, so all patients of one doctor share a hash
 * key. UserPatientDoctorsEntity keys the same pair the other way round.
 */
package com.ixratec.ddbmanager.entities;

import com.amazonaws.services.dynamodb.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBRangeKey;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBTable;

@DynamoDBTable(tableName = "doctor_patients")
public class UserDoctorPatientsEntity {

    private String docId;
    private String patId;

    public UserDoctorPatientsEntity() {
    }

    public UserDoctorPatientsEntity(String docId, String patId) {
        this.setDocId(docId);
        this.setPatId(patId);
    }

    @DynamoDBHashKey(attributeName = "id")
    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    @DynamoDBRangeKey(attributeName = "pat_id")
    public String getPatId() {
        return patId;
    }

    public void setPatId(String patId) {
        this.patId = patId;
    }

}
