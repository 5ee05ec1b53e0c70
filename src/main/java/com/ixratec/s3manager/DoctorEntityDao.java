package com.ixratec.s3manager;

import com.ixratec.ddbmanager.entities.DoctorEntity;

public interface DoctorEntityDao {
	public DoctorEntity findSession(String sessionId);
	public DoctorEntity findDoctor(String name);
	public DoctorEntity findPatient(String name);
	public DoctorEntity findLicense(String inviteKey);
	public DoctorEntity findDevice(String deviceId);
	public boolean isRegistered(String name);
	public boolean isActive(String deviceId);
	public void saveDoctor(DoctorEntity item);
	public void updateDoctor(DoctorEntity item);
	public void replaceDoctor(DoctorEntity item);
	public void removeById(String id);
	public void removeByName(String name);
	public void deleteDoctor(DoctorEntity item);
	void shareRecord(DoctorEntity item, String sessionId, String doctorId, String patientId, Boolean value); 
	void unshareRecord(DoctorEntity item, String doctorId, String patientId);
}
