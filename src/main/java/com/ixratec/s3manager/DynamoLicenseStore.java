/*
 * Keeps DeviceLicense items in DynamoDB, keyed by device id and license id, and mirrors each
 * stored license id into a SimpleIdRegistry under its licenses type. Saves replace whole items and
 * register the id, and deletes remove both the item and the registered id.
 */
package com.ixratec.s3manager;

import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapperConfig;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBQueryExpression;
import com.amazonaws.services.dynamodb.model.AttributeValue;

import java.util.List;

public class DynamoLicenseStore implements ConflictedSessionStore {
    private DynamoDBMapper mapper;
    AmazonDynamoDBClient client;
    private ItemSetStore idRegistry;
    
    public DynamoLicenseStore(AmazonDynamoDBClient client)
    {
        mapper = new DynamoDBMapper(client);
        this.client = client;
        idRegistry = new SimpleIdRegistry(client);
    }
    
    @Override
    public void saveConflicted(DeviceLicense license) {
        DynamoDBMapperConfig config = new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.CLOBBER);
        mapper.save(license, config);
        // The id is registered only after the item save returns, so a failing save leaves the
        // registry unchanged.
        idRegistry.addLicenseId(license.getLicenseId());
    }

    @Override
    public DeviceLicense getConflicted(String deviceId, String licenseId) {
        // Device id is the hash key and license id the range key; returns null when no such item
        // exists.
        return mapper.load(DeviceLicense.class, deviceId, licenseId);
    }

    @Override
    public void deleteConflicted(DeviceLicense license) {
        if (license != null)
        {
            mapper.delete(license);
            idRegistry.removeLicenseId(license.getLicenseId());
        }
    }

    @Override
    public void deleteConflictedByDate(String deviceId, String licenseId) {
        // Loads and then deletes; for an absent pair, deleteConflicted receives null and does
        // nothing.
        DeviceLicense license = getConflicted(deviceId, licenseId);
        deleteConflicted(license);
    }

    @Override
    public List<DeviceLicense> getConflictedByUser(String deviceId) {
        // Queries on the hash key alone, returning every license stored for the device.
        DynamoDBQueryExpression query = new DynamoDBQueryExpression(
            new AttributeValue().withS(deviceId)); 
        return mapper.query(DeviceLicense.class, query);
    }
}
