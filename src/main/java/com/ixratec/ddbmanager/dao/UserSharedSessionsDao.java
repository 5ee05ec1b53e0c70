/*
 * Declares storage for SharedItem records of shared sessions, listed per user id or per doctor
 * email, and addressed singly by user id plus date.
 */
package com.ixratec.ddbmanager.dao;

import com.ixratec.s3manager.SharedItem;

import java.util.Date;
import java.util.List;

public interface UserSharedSessionsDao {

    List<SharedItem> get(String userId);

    List<SharedItem> getByEmail(String doctorEmail);

    SharedItem get(String userId, String date);

    SharedItem get(String userId, Date date);

    List<SharedItem> getMyShared(String userId);

    void share(SharedItem sharedSession);

    void delete(SharedItem sharedSession);

    void delete(String id, String date);

    void delete(String id, Date date);
}
