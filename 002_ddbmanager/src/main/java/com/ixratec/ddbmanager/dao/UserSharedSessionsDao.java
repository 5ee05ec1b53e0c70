package com.ixratec.ddbmanager.dao;

import com.ixratec.ddbmanager.entities.UserSharedSessionEntity;

import java.util.Date;
import java.util.List;

public interface UserSharedSessionsDao {

    List<UserSharedSessionEntity> get(String doctorId);

    List<UserSharedSessionEntity> getByEmail(String doctorEmail);

    UserSharedSessionEntity get(String doctorId, String patientId);

    UserSharedSessionEntity get(String doctorId, Date date);

    List<UserSharedSessionEntity> getMyShared(String patientId);

    void share(UserSharedSessionEntity sharedSession);

    void delete(UserSharedSessionEntity sharedSession);

    void delete(String from, String to);

    void delete(String patientId, Date date);
}
