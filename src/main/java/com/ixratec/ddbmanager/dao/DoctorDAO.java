/*
 * Declares doctor persistence: lookup by id or login, with variants that also load sessions and
 * patients or read consistently, existence checks for login and id, save, update and delete, and
 * sharing a session with another doctor or withdrawing that share.
 */
package com.ixratec.ddbmanager.dao;

import com.ixratec.ddbmanager.entities.DoctorEntity;

public interface DoctorDAO {

	DoctorEntity get(String id);

	public DoctorEntity consistentGet(String id);

	DoctorEntity getByLogin(String login);

	DoctorEntity getWithSessionsPatients(String id);

	DoctorEntity getByLoginWithSessionsPatients(String login);

	boolean isLoginExists(String login);

	boolean isIdExists(String id);

	void saveOrUpdate(DoctorEntity doctor);

	void update(DoctorEntity doctor);

	void save(DoctorEntity doctor);

	void delete(String id);

	void deleteByLogin(String login);

	void delete(DoctorEntity doctor);

	void shareSession(DoctorEntity currentDoctor, String recieveDoctor, String sessionId,
			String comment, Boolean showPersonalData);

	void deleteShare(DoctorEntity currentDoctor, String recieveDoctor, String sessionId);
}
