package com.ixratec.ddbmanager.dao;

import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapperConfig;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBQueryExpression;
import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.amazonaws.services.dynamodb.model.ComparisonOperator;
import com.amazonaws.services.dynamodb.model.Condition;
import com.ixratec.ddbmanager.entities.DevicesUserLogEntity;
import com.ixratec.ddbmanager.entities.UserDevicesLogEntity;
import com.ixratec.ddbmanager.utils.DynamoDBUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DynamoDBUserDeviceslogDao implements UserDevicesLogDao {

    private DynamoDBMapper mapper;

    private UserDevicesLogEntity convertUDLToDUL(DevicesUserLogEntity devicesUserLogEntity){
        if (devicesUserLogEntity == null){
            return null;
        }
        UserDevicesLogEntity userDevicesLogEntity = new UserDevicesLogEntity();
        userDevicesLogEntity.setDate(devicesUserLogEntity.getDate());
        userDevicesLogEntity.setDeviceId(devicesUserLogEntity.getDeviceId());
        userDevicesLogEntity.setDuration(devicesUserLogEntity.getDuration());
        userDevicesLogEntity.setUserId(devicesUserLogEntity.getUserId());
        userDevicesLogEntity.setRecordId(devicesUserLogEntity.getRecordId());
        return userDevicesLogEntity;
    }

    private DevicesUserLogEntity convertDULToUDL(UserDevicesLogEntity userDevicesLogEntity){
        if (userDevicesLogEntity == null){
            return null;
        }
        DevicesUserLogEntity devicesUserLogEntity = new DevicesUserLogEntity();
        devicesUserLogEntity.setDate(userDevicesLogEntity.getDate());
        devicesUserLogEntity.setDeviceId(userDevicesLogEntity.getDeviceId());
        devicesUserLogEntity.setDuration(userDevicesLogEntity.getDuration());
        devicesUserLogEntity.setUserId(userDevicesLogEntity.getUserId());
        devicesUserLogEntity.setRecordId(userDevicesLogEntity.getRecordId());
        return devicesUserLogEntity;
    }

	public DynamoDBUserDeviceslogDao(AmazonDynamoDBClient client) {
		mapper = new DynamoDBMapper(client);
	}

    @Override
    public void add(UserDevicesLogEntity userDevicesLogEntity) {
        DynamoDBMapperConfig config = new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.CLOBBER);
        DevicesUserLogEntity devicesUserLogEntity = convertDULToUDL(userDevicesLogEntity);
        mapper.save(userDevicesLogEntity, config);
        mapper.save(devicesUserLogEntity, config);
    }

    @Override
    public UserDevicesLogEntity getByUserId(String userId, String date) {
        return mapper.load(UserDevicesLogEntity.class, userId, date);
    }

    @Override
    public UserDevicesLogEntity getByDeviceId(String deviceId, String date) {
        return convertUDLToDUL(mapper.load(DevicesUserLogEntity.class, deviceId, date));
    }

    @Override
    public List<UserDevicesLogEntity> getAllByUserId(String userId) {
        DynamoDBQueryExpression query = new DynamoDBQueryExpression(new AttributeValue().withS(userId));
        return mapper.query(UserDevicesLogEntity.class, query);
    }

    @Override
    public List<UserDevicesLogEntity> getAllByUserId(String userId, Date startDate) {
        Condition rangeKeyCondition = new Condition().withComparisonOperator(ComparisonOperator.LE)
                .withAttributeValueList(new AttributeValue().withS(DynamoDBUtils.convertDateToString(startDate)));
        DynamoDBQueryExpression query = new DynamoDBQueryExpression(new AttributeValue().withS(userId));
        query.setRangeKeyCondition(rangeKeyCondition);
        return mapper.query(UserDevicesLogEntity.class, query);
    }

    @Override
    public List<UserDevicesLogEntity> getAllByUserId(String userId, Date startDate, Date endDate) {
        Condition rangeKeyCondition = new Condition().withComparisonOperator(ComparisonOperator.BETWEEN)
                .withAttributeValueList(new AttributeValue().withS(DynamoDBUtils.convertDateToString(startDate)),
                        new AttributeValue().withS(DynamoDBUtils.convertDateToString(endDate)));
        DynamoDBQueryExpression query = new DynamoDBQueryExpression(new AttributeValue().withS(userId));
        query.setRangeKeyCondition(rangeKeyCondition);
        return mapper.query(UserDevicesLogEntity.class, query);
    }

    @Override
    public List<UserDevicesLogEntity> getAllByDeviceId(String deviceId) {
        DynamoDBQueryExpression query = new DynamoDBQueryExpression(new AttributeValue().withS(deviceId));
        List<DevicesUserLogEntity> devices = mapper.query(DevicesUserLogEntity.class, query);
        return convert(devices);
    }

    @Override
    public List<UserDevicesLogEntity> getAllByDeviceId(String deviceId, Date startDate) {
        Condition rangeKeyCondition = new Condition().withComparisonOperator(ComparisonOperator.LE)
                .withAttributeValueList(new AttributeValue().withS(DynamoDBUtils.convertDateToString(startDate)));
        DynamoDBQueryExpression query = new DynamoDBQueryExpression(new AttributeValue().withS(deviceId));
        query.setRangeKeyCondition(rangeKeyCondition);
        List<DevicesUserLogEntity> udevices = mapper.query(DevicesUserLogEntity.class, query);
        return convert(udevices);
    }

    @Override
    public List<UserDevicesLogEntity> getAllByDeviceId(String deviceId, Date startDate, Date endDate) {
        Condition rangeKeyCondition = new Condition().withComparisonOperator(ComparisonOperator.BETWEEN)
                .withAttributeValueList(new AttributeValue().withS(DynamoDBUtils.convertDateToString(startDate)),
                        new AttributeValue().withS(DynamoDBUtils.convertDateToString(endDate)));
        DynamoDBQueryExpression query = new DynamoDBQueryExpression(new AttributeValue().withS(deviceId));
        query.setRangeKeyCondition(rangeKeyCondition);
        List<DevicesUserLogEntity> udevices = mapper.query(DevicesUserLogEntity.class, query);
        return convert(udevices);
    }

    private List<UserDevicesLogEntity> convert(List<DevicesUserLogEntity> udevices){
        List<UserDevicesLogEntity> res = null;
        if (udevices != null) {
            res = new ArrayList<UserDevicesLogEntity>();
            for (DevicesUserLogEntity device : udevices) {
                res.add(convertUDLToDUL(device));
            }
        }
        return res;
    }

    @Override
    public void delete(UserDevicesLogEntity userDevicesLogEntity) {
        if (userDevicesLogEntity == null){
            return;
        }
        DevicesUserLogEntity devicesUserLogEntity = mapper.load(DevicesUserLogEntity.class, userDevicesLogEntity.getDeviceId(), userDevicesLogEntity.getDate());
        mapper.delete(userDevicesLogEntity);
        mapper.delete(devicesUserLogEntity);
    }

    @Override
    public void deleteByUserId(String userId,Date date) {
        UserDevicesLogEntity userDevicesLogEntity = getByUserId(userId, date);
        delete(userDevicesLogEntity);
    }

    @Override
    public void deleteByDeviceId(String deviceId,Date date) {
        DevicesUserLogEntity devicesUserLogEntity = mapper.load(DevicesUserLogEntity.class, deviceId,
                                                                DynamoDBUtils.convertDateToString(date));
        if (devicesUserLogEntity != null){
            UserDevicesLogEntity userDevicesLogEntity = getByUserId(devicesUserLogEntity.getUserId(), devicesUserLogEntity.getDate());
            mapper.delete(userDevicesLogEntity);
            mapper.delete(devicesUserLogEntity);

        }

    }

    @Override
    public UserDevicesLogEntity getByUserId(String userId, Date date) {
        return getByUserId(userId, DynamoDBUtils.convertDateToString(date));
    }

    @Override
    public UserDevicesLogEntity getByDeviceId(String deviceId, Date date) {
        return getByDeviceId(deviceId, DynamoDBUtils.convertDateToString(date));
    }

}
