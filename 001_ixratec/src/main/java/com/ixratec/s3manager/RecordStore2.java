package com.ixratec.s3manager;

public interface RecordStore2 {
	public RecordItem findSession(String sessionId);
	public RecordItem findDoctor(String name);
	public RecordItem findPatient(String name);
	public RecordItem findLicense(String inviteKey);
	public RecordItem findDevice(String deviceId);
	public boolean isRegistered(String name);
	public boolean isActive(String deviceId);
	public void save(RecordItem item);
	public void update(RecordItem item);
	public void delete(RecordItem item);
	public void removeById(String id);
	public void removeByName(String name);
	public void merge(RecordItem item);
	void attach(RecordItem item, String sessionId, String doctorId, String patientId, Boolean value); 
	void attach(RecordItem item, String doctorId, String patientId);
}
