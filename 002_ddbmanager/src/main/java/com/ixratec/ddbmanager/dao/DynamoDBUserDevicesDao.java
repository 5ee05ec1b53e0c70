package com.ixratec.ddbmanager.dao;

import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapperConfig;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBQueryExpression;
import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.ixratec.ddbmanager.entities.DeviceUsersEntity;
import com.ixratec.ddbmanager.entities.UserDevicesEntity;

import java.util.ArrayList;
import java.util.List;

public class DynamoDBUserDevicesDao implements UserDevicesDao{

private DynamoDBMapper mapper;
	
	public DynamoDBUserDevicesDao(AmazonDynamoDBClient client){
		mapper = new DynamoDBMapper(client);
	}
	
	
	// Also stores the reverse device-to-user mapping
	@Override
	public void save(UserDevicesEntity udevices) {
		DeviceUsersEntity du = new  DeviceUsersEntity(udevices.getDeviceId(), udevices.getId());
		DynamoDBMapperConfig config = new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.CLOBBER);
		mapper.save(du, config);
		mapper.save(udevices, config);
	}
	
	
	@Override
	public void update(UserDevicesEntity udevices) {
		DynamoDBMapperConfig config = new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.UPDATE);
		mapper.save(udevices, config);
	}


	@Override
	public List<UserDevicesEntity> getDevices(String id) {
		DynamoDBQueryExpression query = new DynamoDBQueryExpression(new AttributeValue().withS(id));
		return mapper.query(UserDevicesEntity.class, query);
	}


	@Override
	public List<UserDevicesEntity> getUsers(String deviceId) {
		DynamoDBQueryExpression query = new DynamoDBQueryExpression(new AttributeValue().withS(deviceId));
		List<DeviceUsersEntity> duList = mapper.query(DeviceUsersEntity.class, query);
		List<UserDevicesEntity> result = new ArrayList<UserDevicesEntity>();
		for(DeviceUsersEntity deviceUsersEntity : duList){
			UserDevicesEntity ud = mapper.load(UserDevicesEntity.class, deviceUsersEntity.getId(), deviceUsersEntity.getDeviceId());
			result.add(ud);
		}
		return result;
	}


	@Override
	public void delete(UserDevicesEntity udevices) {
		DeviceUsersEntity du = mapper.load(DeviceUsersEntity.class, udevices.getDeviceId(), udevices.getId());
		mapper.delete(du);
		mapper.delete(udevices);
	}
	
	@Override
	public UserDevicesEntity get(String id, String deviceId) {
		return mapper.load(UserDevicesEntity.class, id, deviceId);
	}


}
