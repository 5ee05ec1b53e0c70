/*
 * Declares single-session operations on SessionEntity by id, plus getSessions, which loads many
 * sessions at once from a set of ids.
 */
package com.ixratec.ddbmanager.dao;

import com.ixratec.ddbmanager.entities.SessionEntity;

import java.util.List;
import java.util.Set;

public interface SessionDao {

    SessionEntity get(String sessionId);

    void saveOrUpdate(SessionEntity session);

    void save(SessionEntity session);

    void delete(String sessionId);

    void delete(SessionEntity session);

    List<SessionEntity> getSessions(Set<String> ids);
}
