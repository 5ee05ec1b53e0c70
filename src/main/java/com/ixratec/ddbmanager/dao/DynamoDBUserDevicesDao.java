/*
 * Keeps user-device links in DynamoDB as two mapped types: UserDevice, keyed by user id then
 * device id, and DeviceUser, keyed by the same pair with device id first, so devices can be listed
 * per user and users per device. save and delete write both types, update and get touch only
 * UserDevice, and getUsers reads DeviceUser and then loads the matching UserDevice items.
 */
package com.ixratec.ddbmanager.dao;

import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapperConfig;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBQueryExpression;
import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.ixratec.s3manager.DeviceUser;
import com.ixratec.s3manager.UserDevice;

import java.util.ArrayList;
import java.util.List;

public class DynamoDBUserDevicesDao implements UserDevicesDao{

private DynamoDBMapper mapper;
	
	public DynamoDBUserDevicesDao(AmazonDynamoDBClient client){
		mapper = new DynamoDBMapper(client);
	}
	
	
	// Also stores the reverse device-to-user mapping
	@Override
	public void save(UserDevice udevices) {
		// The DeviceUser item is written before the UserDevice item, both with CLOBBER; if the
		// second save throws, the first stays stored.
		DeviceUser du = new  DeviceUser(udevices.getDeviceId(), udevices.getId());
		DynamoDBMapperConfig config = new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.CLOBBER);
		mapper.save(du, config);
		mapper.save(udevices, config);
	}
	
	
	@Override
	public void update(UserDevice udevices) {
		// Only the UserDevice item is written, with UPDATE; the DeviceUser item is not touched.
		DynamoDBMapperConfig config = new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.UPDATE);
		mapper.save(udevices, config);
	}


	@Override
	public List<UserDevice> getDevices(String id) {
		DynamoDBQueryExpression query = new DynamoDBQueryExpression(new AttributeValue().withS(id));
		return mapper.query(UserDevice.class, query);
	}


	@Override
	public List<UserDevice> getUsers(String deviceId) {
		// Finds the reverse items by device id, then loads each matching UserDevice with one extra
		// request per match.
		DynamoDBQueryExpression query = new DynamoDBQueryExpression(new AttributeValue().withS(deviceId));
		List<DeviceUser> duList = mapper.query(DeviceUser.class, query);
		List<UserDevice> result = new ArrayList<UserDevice>();
		for(DeviceUser deviceUsersEntity : duList){
			UserDevice ud = mapper.load(UserDevice.class, deviceUsersEntity.getId(), deviceUsersEntity.getDeviceId());
			result.add(ud);
		}
		return result;
	}


	@Override
	public void delete(UserDevice udevices) {
		// Loads the reverse item first, then deletes it and after that the UserDevice item.
		DeviceUser du = mapper.load(DeviceUser.class, udevices.getDeviceId(), udevices.getId());
		mapper.delete(du);
		mapper.delete(udevices);
	}
	
	@Override
	public UserDevice get(String id, String deviceId) {
		return mapper.load(UserDevice.class, id, deviceId);
	}


}
