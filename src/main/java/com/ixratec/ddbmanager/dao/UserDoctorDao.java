/*
 * Declares storage for doctor profiles as UserProfile objects, read or deleted by id or by email,
 * with getDoctors loading several at once from a set of ids.
 */
package com.ixratec.ddbmanager.dao;

import com.ixratec.s3manager.UserProfile;

import java.util.List;
import java.util.Set;

public interface UserDoctorDao {

    UserProfile get(String id);

    UserProfile getByEmail(String email);

    void update(UserProfile doctor);

    void save(UserProfile doctor);

    void delete(UserProfile doctor);

    void delete(String id);

    void deleteByEmail(String email);

    List<UserProfile> getDoctors(Set<String> ids);
}
