/*
 * Declares get, save, update and delete of UserKeys records by id.
 */
package com.ixratec.ddbmanager.dao;

import com.ixratec.s3manager.UserKeys;

public interface UserKeyDao {

    UserKeys get(String id);

    void save(UserKeys key);

    void update(UserKeys key);

    void delete(UserKeys key);

    void delete(String id);
}
