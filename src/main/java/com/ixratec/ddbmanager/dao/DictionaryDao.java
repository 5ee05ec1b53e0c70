/*
 * Declares a registry of known ids per kind (sessions, doctors, patients, licenses, devices), with
 * calls to list every id of a kind, add one id, and remove one or many.
 */
package com.ixratec.ddbmanager.dao;

import java.util.Set;

public interface DictionaryDao {

	/**
	 * Kind names; the DynamoDB implementation uses them as the hash key value that groups each
	 * kind's items.
	 */
	static final String SESSIONS = "sessions";
	static final String DOCTORS = "doctors";
	static final String PATIENTS = "patients";
	static final String LICENSES = "licenses";
	static final String DEVICES = "devices";
	
	
	Set<String> getAllSessions();

	Set<String> getAllDoctors();

	Set<String> getAllPatients();

	Set<String> getAllLicenses();

	Set<String> getAllDevices();

	void addSession(String id);

	void addDoctor(String id);

	void addPatient(String id);

	void addLicense(String id);

	void addDevice(String id);

	void deleteSessions(Set<String> sessions);

	void deletePatients(Set<String> patients);

	void deleteDoctors(Set<String> doctors);

	void deleteLicenses(Set<String> licenses);

	void deleteDevices(Set<String> devices);

	void deleteSession(String session);

	void deletePatient(String patient);

	void deleteDoctor(String doctor);

	void deleteLicense(String license);

	void deleteDevice(String device);

}
