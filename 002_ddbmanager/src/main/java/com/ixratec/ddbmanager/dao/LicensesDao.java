package com.ixratec.ddbmanager.dao;

import com.ixratec.ddbmanager.entities.LicenseEntity;

import java.util.List;

public interface LicensesDao {

    void add(LicenseEntity license);
    
    LicenseEntity get(String receiverId, String date);
    
    List<LicenseEntity> get(String receiverId);
    
    void delete(LicenseEntity license);
    
    void delete(String receiverId, String date);
}
