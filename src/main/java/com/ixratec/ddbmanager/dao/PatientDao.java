/*
 * Declares lookup, save and delete operations for PatientEntity, found by id or by login, with or
 * without its sessions attached.
 */
package com.ixratec.ddbmanager.dao;

import com.ixratec.s3manager.PatientEntity;

public interface PatientDao {

    PatientEntity get(String id);

    PatientEntity getByLogin(String login);

    PatientEntity getWithSessions(String id);

    PatientEntity getByLoginWithSessions(String login);

    void saveOrUpdate(PatientEntity patient);

    void save(PatientEntity patient);

    void delete(String patientId);

    void delete(PatientEntity patient);
}
