/*
 * Declares storage operations for device licenses, addressed by device id alone or by device id
 * and license id.
 */
package com.ixratec.ddbmanager.dao;

import com.ixratec.s3manager.DeviceLicense;

import java.util.List;

public interface LicensesDao {

    void add(DeviceLicense license);
    
    DeviceLicense get(String deviceId, String licenseId);
    
    List<DeviceLicense> get(String deviceId);
    
    void delete(DeviceLicense license);
    
    void delete(String deviceId, String licenseId);
}
