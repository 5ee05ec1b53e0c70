/*
 * Persists UserKeys items looked up by a single id, with no side records to keep in step. Saves
 * replace the whole item with CLOBBER, updates merge onto it with UPDATE, and removal by id loads
 * the item first and deletes it only when it exists.
 */
package com.ixratec.s3manager;

import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapperConfig;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapperConfig.SaveBehavior;

public class KeyStore implements  ReportDao {
	private DynamoDBMapper mapper;

	public KeyStore(AmazonDynamoDBClient client) {
		mapper = new DynamoDBMapper(client);
	}
	
	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.ReportDao#findReport(java.lang.String)
	 */
	@Override
	public UserKeys findReport(String id) {
		return  mapper.load(UserKeys.class,id);
	}

	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.ReportDao#saveReport(com.ixratec.s3manager.UserKeys)
	 */
	@Override
	public void saveReport(UserKeys key) {
		DynamoDBMapperConfig saveConfig = new DynamoDBMapperConfig(SaveBehavior.CLOBBER);
			mapper.save(key,saveConfig);
	}

	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.ReportDao#updateReport(com.ixratec.s3manager.UserKeys)
	 */
	@Override
	public void updateReport(UserKeys key) {
		// UPDATE writes the modeled attributes onto the stored item and leaves attributes it does
		// not model in place.
		DynamoDBMapperConfig saveConfig = new DynamoDBMapperConfig(SaveBehavior.UPDATE);
			mapper.save(key,saveConfig);
	}

	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.ReportDao#deleteReport(com.ixratec.s3manager.UserKeys)
	 */
	@Override
	public void deleteReport(UserKeys key) {
			mapper.delete(key);
	}
	
	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.ReportDao#removeReport(java.lang.String)
	 */
	@Override
	public void removeReport(String id) {

		// Loading first turns a missing id into a no-op instead of a delete call.
		UserKeys key = findReport(id);
		if (key != null) {
			deleteReport(key);
		}
	}
}
