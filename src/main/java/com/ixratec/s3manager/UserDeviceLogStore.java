/*
 * Stores dated device-usage logs twice so they can be found by user or by device: a UserDeviceLog
 * keyed by user id and date, and a mirrored DeviceUserLog keyed by device id and date that carries
 * the same five fields. Saves and deletes write or remove both copies. Device-side lookups read
 * DeviceUserLog and copy each hit back into a UserDeviceLog with toUserDeviceLog, so callers only
 * ever get the user-side type. Date parameters become range key strings through Utils.formatDate,
 * so a Date lookup finds only items whose stored date string equals the formatted one.
 */
package com.ixratec.s3manager;

import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapperConfig;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapperConfig.SaveBehavior;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBQueryExpression;
import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.amazonaws.services.dynamodb.model.ComparisonOperator;
import com.amazonaws.services.dynamodb.model.Condition;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserDeviceLogStore implements DatedRecordDao{
	private DynamoDBMapper mapper;

	
	/**
	 * Copies the five shared fields one by one. Null in gives null out, which lets
	 * findDatedRecordByKey and convertLogs pass a missed load straight through.
	 */
	private UserDeviceLog toUserDeviceLog(DeviceUserLog devicesUserLogEntity) {
		if (devicesUserLogEntity == null) {
			return null;
		}
		UserDeviceLog userDevicesLogEntity = new UserDeviceLog();
		userDevicesLogEntity.setDate(devicesUserLogEntity.getDate());
		userDevicesLogEntity.setDeviceId(devicesUserLogEntity.getDeviceId());
		userDevicesLogEntity.setDuration(devicesUserLogEntity.getDuration());
		userDevicesLogEntity.setUserId(devicesUserLogEntity.getUserId());
		userDevicesLogEntity.setRecordId(devicesUserLogEntity.getRecordId());
		return userDevicesLogEntity;
	}
	
	/**
	 * Builds the device-side mirror with the same date, device id, duration, user id and record
	 * id, so both copies hold equal values.
	 */
	private DeviceUserLog toDeviceUserLog(UserDeviceLog userDevicesLogEntity) {
		if (userDevicesLogEntity == null) {
			return null;
		}
		DeviceUserLog devicesUserLogEntity = new DeviceUserLog();
		devicesUserLogEntity.setDate(userDevicesLogEntity.getDate());
		devicesUserLogEntity.setDeviceId(userDevicesLogEntity.getDeviceId());
		devicesUserLogEntity.setDuration(userDevicesLogEntity.getDuration());
		devicesUserLogEntity.setUserId(userDevicesLogEntity.getUserId());
		devicesUserLogEntity.setRecordId(userDevicesLogEntity.getRecordId());
		return devicesUserLogEntity;
	}

	public UserDeviceLogStore(AmazonDynamoDBClient client) {
		mapper = new DynamoDBMapper(client);
	}

	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.DatedRecordDao#saveDatedRecord(com.ixratec.s3manager.UserDeviceLog)
	 */
	@Override
	public void saveDatedRecord(UserDeviceLog userDevicesLogEntity) {
		// The user-side copy is written first, then the device-side one; CLOBBER replaces any item
		// already stored at either key.
		DynamoDBMapperConfig saveConfig = new DynamoDBMapperConfig(SaveBehavior.CLOBBER);
		DeviceUserLog devicesUserLogEntity = toDeviceUserLog(userDevicesLogEntity);
		mapper.save(userDevicesLogEntity,saveConfig);
		mapper.save(devicesUserLogEntity,saveConfig);
	}
	
	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.DatedRecordDao#findDatedRecord(java.lang.String, java.lang.String)
	 */
	@Override
	public UserDeviceLog findDatedRecord(String userId,String date) {
		// Key load with the user id as hash key and the date string as range key; the date must
		// already be formatted.
		return mapper.load(UserDeviceLog.class, userId,date);
	}
	
	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.DatedRecordDao#findDatedRecordByKey(java.lang.String, java.lang.String)
	 */
	@Override
	public UserDeviceLog findDatedRecordByKey(String deviceId,String date) {
		// Reads the device-side copy and converts it, returning null when no item exists.
		return toUserDeviceLog(mapper.load(DeviceUserLog.class, deviceId,date));
	}

	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.DatedRecordDao#findDatedRecords(java.lang.String)
	 */
	@Override
	public List<UserDeviceLog> findDatedRecords(String userId) {
		// All logs for the user, in range key order, which is the order of the date strings.
		DynamoDBQueryExpression query = new DynamoDBQueryExpression(
				new AttributeValue().withS(userId));

		return mapper.query(UserDeviceLog.class, query);
	}
	
	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.DatedRecordDao#findDatedRecordsByDate(java.lang.String, java.util.Date)
	 */
	@Override
	public List<UserDeviceLog> findDatedRecordsByDate(String userId,Date startDate) {
		 
		// GE on the formatted start date: that day and every later one, with no upper bound.
		Condition rangeKeyCondition = new Condition()
		.withComparisonOperator(ComparisonOperator.GE)
		.withAttributeValueList(new AttributeValue().withS(Utils.formatDate(startDate)));

		DynamoDBQueryExpression query = new DynamoDBQueryExpression(
				new AttributeValue().withS(userId))
				.withRangeKeyCondition(rangeKeyCondition);

		return mapper.query(UserDeviceLog.class, query);
	}
	
	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.DatedRecordDao#findDatedRecordsInRange(java.lang.String, java.util.Date, java.util.Date)
	 */
	@Override
	public List<UserDeviceLog> findDatedRecordsInRange(String userId, Date startDate, Date endDate) {
		// BETWEEN is inclusive, so logs on both the start and the end date are returned. The range
		// key is the date string itself, so the formatted dates serve as bounds unchanged.
		Condition rangeKeyCondition = new Condition()
		.withComparisonOperator(ComparisonOperator.BETWEEN)
		.withAttributeValueList(
				new AttributeValue().withS(Utils.formatDate(startDate)),
				new AttributeValue().withS(Utils.formatDate(endDate)));

		DynamoDBQueryExpression query = new DynamoDBQueryExpression(new AttributeValue().withS(userId))
		.withRangeKeyCondition(rangeKeyCondition);
		
		return mapper.query(UserDeviceLog.class,query);
	}
	
	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.DatedRecordDao#findDatedRecordsByKey(java.lang.String)
	 */
	@Override
	public List<UserDeviceLog> findDatedRecordsByKey(String deviceId) {
		// Queries the device-side copies by device id and converts each one to the user-side type.
		DynamoDBQueryExpression query = new DynamoDBQueryExpression(
				new AttributeValue().withS(deviceId));
		
		List<DeviceUserLog> devices = mapper.query(DeviceUserLog.class, query);
		return convertLogs(devices);
	}
	
	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.DatedRecordDao#findDatedRecordsByKeyDate(java.lang.String, java.util.Date)
	 */
	@Override
	public List<UserDeviceLog> findDatedRecordsByKeyDate(String deviceId,Date startDate){
		Condition rangeKeyCondition = new Condition()
		.withComparisonOperator(ComparisonOperator.GE)
		.withAttributeValueList(new AttributeValue().withS(Utils.formatDate(startDate)));

		DynamoDBQueryExpression query = new DynamoDBQueryExpression(new AttributeValue().withS(deviceId))
			.withRangeKeyCondition(rangeKeyCondition);
		List<DeviceUserLog> udevices  = mapper.query(DeviceUserLog.class, query);
		
		return convertLogs(udevices);
	}
	
	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.DatedRecordDao#findDatedRecordsByKeyRange(java.lang.String, java.util.Date, java.util.Date)
	 */
	@Override
	public List<UserDeviceLog> findDatedRecordsByKeyRange(String deviceId,Date startDate, Date endDate) {
		Condition rangeKeyCondition = new Condition()
		.withComparisonOperator(ComparisonOperator.BETWEEN)
		.withAttributeValueList(
				new AttributeValue().withS(Utils.formatDate(startDate)),
				new AttributeValue().withS(Utils.formatDate(endDate)));

		DynamoDBQueryExpression query = new DynamoDBQueryExpression(new AttributeValue().withS(deviceId))
		.withRangeKeyCondition(rangeKeyCondition);
		List<DeviceUserLog> udevices  = mapper.query(DeviceUserLog.class, query);
		return convertLogs(udevices);
	}
	
	/**
	 * Null in gives null out; otherwise every element is converted in order, so the result has the
	 * same size and order as the query result.
	 */
	private List<UserDeviceLog> convertLogs(List<DeviceUserLog> udevices){
		List<UserDeviceLog> res = null;
		if(udevices!=null){
			res = new ArrayList<UserDeviceLog>();
			for(DeviceUserLog device : udevices){
				res.add(toUserDeviceLog(device));
			}
		}
		return res;
	}


	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.DatedRecordDao#deleteDatedRecord(com.ixratec.s3manager.UserDeviceLog)
	 */
	@Override
	public void deleteDatedRecord(UserDeviceLog userDevicesLogEntity) {
		// A null argument is ignored, so removeDatedRecords can pass a missed lookup straight in.
		if (userDevicesLogEntity == null) {
			return;
		}
		// The device-side copy is found through the device id and date stored on the user-side
		// item, and then both are deleted.
		DeviceUserLog devicesUserLogEntity = mapper.load(DeviceUserLog.class,userDevicesLogEntity.getDeviceId(),userDevicesLogEntity.getDate());
		// delete both
		mapper.delete(userDevicesLogEntity);
		mapper.delete(devicesUserLogEntity);
	}

	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.DatedRecordDao#removeDatedRecords(java.lang.String, java.util.Date)
	 */
	@Override
	public void removeDatedRecords(String userId,Date date) {
		
		// Formats the date, loads the user-side log and hands it to deleteDatedRecord, which
		// removes both copies; nothing happens when no log exists.
		UserDeviceLog userDevicesLogEntity = findDatedRecordByDate(userId, date);
		
		deleteDatedRecord(userDevicesLogEntity);

	}
	
	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.DatedRecordDao#clearDatedRecords(java.lang.String, java.util.Date)
	 */
	@Override
	public void clearDatedRecords(String deviceId,Date date){
		// Starts from the device side and finds the user-side copy through the user id and date
		// stored on the device-side item; nothing is deleted when the device-side item is missing.
		DeviceUserLog devicesUserLogEntity = mapper.load(DeviceUserLog.class, deviceId,Utils.formatDate(date));
		if (devicesUserLogEntity != null) {
			//delete user-device 
			UserDeviceLog userDevicesLogEntity = findDatedRecord(
					devicesUserLogEntity.getUserId(),
					devicesUserLogEntity.getDate());
			//delete both
			mapper.delete(userDevicesLogEntity);
			mapper.delete(devicesUserLogEntity);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.DatedRecordDao#findDatedRecordByDate(java.lang.String, java.util.Date)
	 */
	@Override
	public UserDeviceLog findDatedRecordByDate(String userId,Date date){
		// Turns the Date into the stored range key string before the key load.
		return findDatedRecord(userId,Utils.formatDate(date));
	}
	
	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.DatedRecordDao#findDatedRecordByKeyAndDate(java.lang.String, java.util.Date)
	 */
	@Override
	public UserDeviceLog findDatedRecordByKeyAndDate(String deviceId,Date date){
		// Same formatting step, but the load goes to the device-side copy and the result is
		// converted.
		return findDatedRecordByKey(deviceId,Utils.formatDate(date));
	}
}
