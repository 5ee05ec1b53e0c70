package com.ixratec.ddbmanager.dao;

import com.ixratec.ddbmanager.entities.UserKeyEntity;

public interface UserKeyDao {

    UserKeyEntity get(String email);

    void save(UserKeyEntity key);

    void update(UserKeyEntity key);

    void delete(UserKeyEntity key);

    void delete(String email);
}
