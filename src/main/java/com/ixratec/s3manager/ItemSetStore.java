/*
 * Declares a registry of id sets for five kinds of items (sessions, doctors, patients, licenses
 * and devices), each with a whole-set getter, a single add, a single remove and a bulk remove. The
 * table name constants are implicitly public, static and final. DynamoDbDaoFactory provides
 * PagedIdRegistry and SimpleIdRegistry implementations, and DynamoDeviceStore records device ids
 * here.
 */
package com.ixratec.s3manager;

import java.util.Set;

public interface ItemSetStore {
	static final String sessionsTable= "sessions";
	static final String doctorsTable = "doctors";
	static final String patientsTable = "patients";
	static final String licensesTable = "licenses";
	static final String devicesTable = "devices";
	public Set<String> getSessionIds();
	public Set<String> getDoctorIds();
	public Set<String> getPatientIds();
	public Set<String> getLicenseIds();
	public Set<String> getDeviceIds();
	public void addSessionId(String sessionId);
	public void addDoctorId(String doctorId);
	public void addPatientId(String patientId);
	public void addLicenseId(String licenseId);
	public void addDeviceId(String deviceId);
	public void removeSessionIds(Set<String> ids);
	public void removePatientIds(Set<String> ids);
	public void removeDoctorIds(Set<String> ids);
	public void removeLicenseIds(Set<String> ids);
	public void removeDeviceIds(Set<String> ids);
	public void removeSessionId(String sessionId);
	public void removePatientId(String patientId);
	public void removeDoctorId(String doctorId);
	public void removeLicenseId(String licenseId);
	public void removeDeviceId(String deviceId);
}
