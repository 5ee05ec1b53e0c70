/*
 * Declares a two-key index linking doctors and patients. A full entry can be fetched as a
 * UserDoctorPatientsEntity or a PatientDoctor. findIndexKeys takes a hash key and findIndexValues
 * a range key, each returning a set of strings; entries are added and removed by a doctor id and
 * patient id pair.
 */
package com.ixratec.s3manager;

import com.ixratec.ddbmanager.entities.UserDoctorPatientsEntity;

import java.util.Set;

public interface IndexDao {

	UserDoctorPatientsEntity findIndex(String hashKey, String rangeKey);
	
	PatientDoctor findIndexEntry(String hashKey, String rangeKey);

	Set<String> findIndexKeys(String hashKey);

	Set<String> findIndexValues(String rangeKey);

	void addIndexEntry(String docId, String patId);

	void removeIndexEntry(String docId, String patId);

}
