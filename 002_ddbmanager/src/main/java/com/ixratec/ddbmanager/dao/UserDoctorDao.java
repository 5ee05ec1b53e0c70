package com.ixratec.ddbmanager.dao;

import com.ixratec.ddbmanager.entities.UserDoctorEntity;

import java.util.List;
import java.util.Set;

public interface UserDoctorDao {

    UserDoctorEntity get(String id);

    UserDoctorEntity getByEmail(String email);

    void update(UserDoctorEntity doctor);

    void save(UserDoctorEntity doctor);

    void delete(UserDoctorEntity doctor);

    void delete(String id);

    void deleteByEmail(String email);

    List<UserDoctorEntity> getDoctors(Set<String> ids);
}
