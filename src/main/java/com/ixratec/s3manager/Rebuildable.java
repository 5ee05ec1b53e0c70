/*
 * Rebuild operations for all data, for one doctor, patient, login or user, or for every session,
 * patient or doctor.
 */
package com.ixratec.s3manager;

public interface Rebuildable {

	public void rebuildAll();
	public void rebuildDoctor(String doctorId);
	public void rebuildPatient(String patientId);
	public void rebuildDoctorByLogin(String login);
	public void rebuildUser(String login);
	public void rebuildSessions();
	public void rebuildPatients();
	public void rebuildDoctors();
}
