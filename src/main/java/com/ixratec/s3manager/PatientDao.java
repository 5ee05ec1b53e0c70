/*
 * Declares storage for PatientEntity records addressed by patient id or login, with separate
 * WithSessions lookups and deletion by id or by entity.
 */
package com.ixratec.s3manager;

public interface PatientDao {

	PatientEntity loadPatient(String patientId);

	PatientEntity findPatientWithSessions(String patientId);

	PatientEntity findPatientByLogin(String login);

	PatientEntity findPatientByLoginWithSessions(String login);

	void savePatient(PatientEntity patient);

	void insertPatient(PatientEntity patient);

	void deletePatient(String patientId);

	void deletePatient(PatientEntity patient);

}
