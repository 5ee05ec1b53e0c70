/*
 * Keeps device-user links in two mirrored mapped items so a link can be found from either side: a
 * UserDevice keyed by user id then device id, and a DeviceUser keyed by device id then user id.
 * Saving and deleting write or remove both items, while an update writes only the UserDevice.
 * Lookups by user query UserDevice directly, and lookups by device query DeviceUser and then load
 * each matching UserDevice.
 */
package com.ixratec.s3manager;

import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapperConfig;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapperConfig.SaveBehavior;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBQueryExpression;
import com.amazonaws.services.dynamodb.model.AttributeValue;

import java.util.ArrayList;
import java.util.List;

public class DeviceUserStore implements RecordDao{
	private DynamoDBMapper mapper;

	public DeviceUserStore(AmazonDynamoDBClient client) {
		mapper = new DynamoDBMapper(client);
	}
	
	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.RecordDao#saveRecord(com.ixratec.s3manager.UserDevice)
	 */
	@Override
	public void saveRecord(UserDevice udevices) {
		// The mirror takes its keys in reverse order, device id first, so a query on a device id
		// finds every user linked to that device.
		DeviceUser du = new DeviceUser(udevices.getDeviceId(), udevices.getId());
		// CLOBBER replaces any stored item with the same keys in full, so saving a link again
		// leaves no older attributes behind on either item.
		DynamoDBMapperConfig saveConfig = new DynamoDBMapperConfig(SaveBehavior.CLOBBER);
		mapper.save(du, saveConfig);
		mapper.save(udevices, saveConfig);
	}

	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.RecordDao#updateRecord(com.ixratec.s3manager.UserDevice)
	 */
	@Override
	public void updateRecord(UserDevice udevices) {
		// UPDATE writes the modeled attributes onto the existing UserDevice; the DeviceUser mirror
		// is not written here.
		DynamoDBMapperConfig saveConfig = new DynamoDBMapperConfig(SaveBehavior.UPDATE);
		mapper.save(udevices, saveConfig);
	}

	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.RecordDao#findRecords(java.lang.String)
	 */
	@Override
	public List<UserDevice> findRecords(String id) {
		DynamoDBQueryExpression query = new DynamoDBQueryExpression(
				new AttributeValue().withS(id));

		return mapper.query(UserDevice.class, query);
	}
	
	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.RecordDao#findRecordsByKey(java.lang.String)
	 */
	@Override
	public List<UserDevice> findRecordsByKey(String deviceId) {
		DynamoDBQueryExpression query = new DynamoDBQueryExpression(
				new AttributeValue().withS(deviceId));
		
		List<DeviceUser> duList = mapper.query(DeviceUser.class, query);
		List<UserDevice> result = new ArrayList<UserDevice>();
		for(DeviceUser deviceUsersEntity: duList){
			// There is one load per matching link, by user id then device id; if the user-side
			// item is missing, the load returns null and that null is added to the result.
			UserDevice ud  = mapper.load(UserDevice.class,deviceUsersEntity.getId(),deviceUsersEntity.getDeviceId());
			result.add(ud);
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.RecordDao#deleteRecord(com.ixratec.s3manager.UserDevice)
	 */
	@Override
	public void deleteRecord(UserDevice udevices) {
		// The mirror is loaded with the device id first, the same key order used when saveRecord
		// wrote it.
		DeviceUser du = mapper.load(DeviceUser.class,udevices.getDeviceId(),udevices.getId());
		mapper.delete(du);
		mapper.delete(udevices);		
	}
	
	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.RecordDao#findRecord(java.lang.String, java.lang.String)
	 */
	@Override
	public UserDevice findRecord(String id,String deviceId) {
		return mapper.load(UserDevice.class, id, deviceId);
	}

}
