/*
 * Declares storage for UserPatientEntity records, each addressed by id or by email, with
 * getPatients loading several at once from a set of ids.
 */
package com.ixratec.ddbmanager.dao;

import com.ixratec.ddbmanager.entities.UserPatientEntity;

import java.util.List;
import java.util.Set;

public interface UserPatientDao {

    UserPatientEntity get(String id);

    UserPatientEntity getByEmail(String email);

    List<UserPatientEntity> getPatients(Set<String> ids);

    void update(UserPatientEntity patient);

    void save(UserPatientEntity patient);

    void delete(UserPatientEntity patient);

    void delete(String id);

    void deleteByEmail(String email);
}
