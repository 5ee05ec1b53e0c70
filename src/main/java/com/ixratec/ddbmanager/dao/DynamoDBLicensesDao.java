/*
 * Stores device licenses under a key made of device id and license id, and mirrors each license id
 * into the range-key dictionary. Adding and deleting write to both places, while reads go only to
 * the license table.
 */
package com.ixratec.ddbmanager.dao;

import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapperConfig;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBQueryExpression;
import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.ixratec.s3manager.DeviceLicense;

import java.util.List;

public class DynamoDBLicensesDao implements LicensesDao {
	
	private DynamoDBMapper mapper;
	AmazonDynamoDBClient client;
	private DictionaryDao dictionaryDao;
	
	public DynamoDBLicensesDao(AmazonDynamoDBClient client) {
		mapper = new DynamoDBMapper(client);
		this.client = client;
		// The dictionary is built directly on the same client.
		dictionaryDao = new DynamoDBRangeKeyDictionaryDao(client);
	}

	@Override
	public void add(DeviceLicense license) {
		DynamoDBMapperConfig config = new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.CLOBBER);
		mapper.save(license, config);
		dictionaryDao.addLicense(license.getLicenseId());
	}
	
	@Override
	public DeviceLicense get(String deviceId, String licenseId) {
		// Loads by both key parts and returns null if there is no such license.
		return mapper.load(DeviceLicense.class, deviceId, licenseId);
	}

	@Override
	public void delete(DeviceLicense license) {
		if(license!=null){
			mapper.delete(license);
			dictionaryDao.deleteLicense(license.getLicenseId());
		}
	}

	@Override
	public void delete(String deviceId, String licenseId) {
		DeviceLicense license = get(deviceId, licenseId);
		delete(license);
	}

	@Override
	public List<DeviceLicense> get(String deviceId) {
		// Queries by the device id hash key alone, so it returns every license stored for that
		// device.
		DynamoDBQueryExpression query = new DynamoDBQueryExpression(new AttributeValue().withS(deviceId));
		return mapper.query(DeviceLicense.class, query);
	}

}
