/*
 * Declares lookups of DoctorEntity items by id or by login, existence checks, save, update,
 * replace and removal operations, and sharing or unsharing of one session with a receiver.
 * DynamoDbDaoFactory supplies a DoctorManager as the implementation.
 */
package com.ixratec.s3manager;

import com.ixratec.ddbmanager.entities.DoctorEntity;

public interface DoctorEntityDao {
	public DoctorEntity findDoctor(String id);
	public DoctorEntity findDoctorConsistent(String id);
	public DoctorEntity findDoctorByLogin(String login);
	public DoctorEntity findDoctorWithSessionsPatients(String id);
	public DoctorEntity findDoctorByLoginWithSessionsPatients(String login);
	public boolean isRegistered(String login);
	public boolean isIdRegistered(String id);
	public void saveDoctor(DoctorEntity item);
	public void updateDoctor(DoctorEntity item);
	public void replaceDoctor(DoctorEntity item);
	public void removeById(String id);
	public void removeByLogin(String login);
	public void deleteDoctor(DoctorEntity item);
	/**
	 * Unsharing is keyed by the same entity, receiver id and session id, without the comment or
	 * the personal-data flag.
	 */
	void shareRecord(DoctorEntity item, String receiverId, String sessionId, String comment, Boolean showPersonalData); 
	void unshareRecord(DoctorEntity item, String receiverId, String sessionId);
}
