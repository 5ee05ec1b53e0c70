/*
 * Declares storage for SessionEntity records addressed by a record id, with a batch lookup that
 * takes a set of ids.
 */
package com.ixratec.s3manager;

import com.ixratec.ddbmanager.entities.SessionEntity;

import java.util.List;
import java.util.Set;

public interface SessionDao {

	SessionEntity findSession(String recordId);

	void saveSession(SessionEntity session);

	void insertSession(SessionEntity session);

	void deleteSession(String recordId);

	void deleteSession(SessionEntity session);

	List<SessionEntity> findSessions(Set<String> sessionIds);

}
