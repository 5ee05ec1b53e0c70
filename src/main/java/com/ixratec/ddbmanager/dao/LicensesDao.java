package com.ixratec.ddbmanager.dao;

import com.ixratec.s3manager.DeviceLicense;

import java.util.List;

public interface LicensesDao {

    void add(DeviceLicense license);
    
    DeviceLicense get(String receiverId, String date);
    
    List<DeviceLicense> get(String receiverId);
    
    void delete(DeviceLicense license);
    
    void delete(String receiverId, String date);
}
