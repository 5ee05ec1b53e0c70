/*
 * Stores MinMaxEntity items keyed by an item name and a type string, which is either "max" or
 * "min", each carrying a Long value. saveLimit, findLicense and deleteLicense work on the "max"
 * entry, updateLimit and findByKey on the "min" entry, and deleteByKey removes both.
 */
package com.ixratec.s3manager;

import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapperConfig;

public class MinMaxManager implements LicenseDao
{
    private DynamoDBMapper mapper;
    public MinMaxManager(AmazonDynamoDBClient client)
    {
        mapper = new DynamoDBMapper(client);
    }
    @Override
    public void saveLimit(String item, Long value) {
        putBound(item, "max", value);
    }
    
    /**
     * Creates the entry with CLOBBER when it is absent, otherwise updates the loaded one with
     * UPDATE; in both cases only the value is set.
     */
    private void putBound(String item, String type, Long value)
    {
        MinMaxEntity mm = mapper.load(MinMaxEntity.class, item, type);
        DynamoDBMapperConfig config;
        
        if (mm == null)
        {
            config = 
            new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.CLOBBER);
            mm = new MinMaxEntity();
            mm.setItem(item);
            mm.setType(type);
        }
        else
        {
            config = 
            new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.UPDATE);
        }
        mm.setValue(value);
        mapper.save(mm, config);
    }
     
    @Override
    public void updateLimit(String item, Long value) {
        putBound(item, "min", value);
    }

    @Override
    public MinMaxEntity findLicense(String item) {
        return mapper.load(MinMaxEntity.class, item, "max");
    }
     
    @Override
    public MinMaxEntity findByKey(String item) {
        return mapper.load(MinMaxEntity.class, item, "min");
    }

    @Override
    public void deleteLicense(String item) {
        // Increments the "max" value by one, creating the entry at 0 first. Example: with no entry
        // the stored value becomes 1; a stored 5 becomes 6.
        MinMaxEntity mm = mapper.load(MinMaxEntity.class, item, "max");
        DynamoDBMapperConfig config;
        
        if (mm == null)
        {
            config = 
            new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.CLOBBER);
            mm = new MinMaxEntity();
            mm.setItem(item);
            mm.setType("max");
            mm.setValue(0L);
        }
        else
        {
            config = 
            new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.UPDATE);
        }

        mm.setValue(mm.getValue()+1);
        mapper.save(mm, config);
    }

    @Override
    public void saveLicense(MinMaxEntity mm) {
         // Saves the caller's entity as given, using UPDATE.
         DynamoDBMapperConfig config = 
            new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.UPDATE);
         mapper.save(mm, config);
    }

    @Override
    public void deleteByKey(String item) {
        // Each entry is deleted only if it exists, so a missing "max" or "min" entry is skipped.
        MinMaxEntity max = mapper.load(MinMaxEntity.class, item, "max");
        MinMaxEntity min = mapper.load(MinMaxEntity.class, item, "min");
        if (max != null)
            mapper.delete(max);
        if (min != null)
            mapper.delete(min);
    }
    
}
