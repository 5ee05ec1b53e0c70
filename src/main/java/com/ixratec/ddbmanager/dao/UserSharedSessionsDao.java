package com.ixratec.ddbmanager.dao;

import com.ixratec.s3manager.SharedItem;

import java.util.Date;
import java.util.List;

public interface UserSharedSessionsDao {

    List<SharedItem> get(String doctorId);

    List<SharedItem> getByEmail(String doctorEmail);

    SharedItem get(String doctorId, String patientId);

    SharedItem get(String doctorId, Date date);

    List<SharedItem> getMyShared(String patientId);

    void share(SharedItem sharedSession);

    void delete(SharedItem sharedSession);

    void delete(String from, String to);

    void delete(String patientId, Date date);
}
