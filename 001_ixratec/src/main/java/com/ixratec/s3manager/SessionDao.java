package com.ixratec.s3manager;

import java.util.List;
import java.util.Set;

public interface SessionDao {

	Session findSession(String recordId);

	void saveSession(Session session);

	void insertSession(Session session);

	void deleteSession(String recordId);

	void updateSession(Session session);

	List<Session> findSessions(Set<String> sessionIds);

}
