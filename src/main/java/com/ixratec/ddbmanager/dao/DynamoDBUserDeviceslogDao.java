/*
 * Stores each device-usage log twice: once as a UserDeviceLog found by user id and date, and once
 * as a DeviceUserLog found by device id and date, so either id can be queried directly. Writes and
 * deletes touch both copies. Device-side reads are converted back into UserDeviceLog objects, so
 * callers only ever see one type. Date arguments become range-key strings through Utils.formatDate
 * before they reach the mapper, and the Date overloads of the getters just format and delegate to
 * the String ones.
 */
package com.ixratec.ddbmanager.dao;

import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapperConfig;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBQueryExpression;
import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.amazonaws.services.dynamodb.model.ComparisonOperator;
import com.amazonaws.services.dynamodb.model.Condition;
import com.ixratec.s3manager.DeviceUserLog;
import com.ixratec.s3manager.UserDeviceLog;
import com.ixratec.s3manager.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DynamoDBUserDeviceslogDao implements UserDevicesLogDao {

    /**
     * A single mapper built from the constructor's client, shared by every read and write in this
     * class.
     */
    private DynamoDBMapper mapper;

    /**
     * Copies the five fields of a device-side record into a new user-side object. Null in gives
     * null out, which lets getByDeviceId return null when no item was found.
     */
    private UserDeviceLog convertDULToUDL(DeviceUserLog devicesUserLogEntity){
        if (devicesUserLogEntity == null){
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
     * Mirror of convertDULToUDL. It builds the device-side copy that add writes next to the
     * user-side one.
     */
    private DeviceUserLog convertUDLToDUL(UserDeviceLog userDevicesLogEntity){
        if (userDevicesLogEntity == null){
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

	public DynamoDBUserDeviceslogDao(AmazonDynamoDBClient client) {
		mapper = new DynamoDBMapper(client);
	}

    @Override
    public void add(UserDeviceLog userDevicesLogEntity) {
        // CLOBBER makes each save replace any stored item with the same keys, so re-adding a log
        // overwrites both copies instead of merging fields.
        DynamoDBMapperConfig config = new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.CLOBBER);
        DeviceUserLog devicesUserLogEntity = convertUDLToDUL(userDevicesLogEntity);
        // The user-side object is saved as given, then the converted copy; if the second save
        // throws, only the user-side copy has been written.
        mapper.save(userDevicesLogEntity, config);
        mapper.save(devicesUserLogEntity, config);
    }

    @Override
    public UserDeviceLog getByUserId(String userId, String date) {
        // Loads by hash key userId and range key date. The date string must match the format
        // Utils.formatDate produces, or nothing is found.
        return mapper.load(UserDeviceLog.class, userId, date);
    }

    @Override
    public UserDeviceLog getByDeviceId(String deviceId, String date) {
        // Reads the device-side copy and converts it, so a missing item returns null.
        return convertDULToUDL(mapper.load(DeviceUserLog.class, deviceId, date));
    }

    @Override
    public List<UserDeviceLog> getAllByUserId(String userId) {
        // A query with only a hash key value returns every log for that user, across all dates.
        DynamoDBQueryExpression query = new DynamoDBQueryExpression(new AttributeValue().withS(userId));
        return mapper.query(UserDeviceLog.class, query);
    }

    @Override
    public List<UserDeviceLog> getAllByUserId(String userId, Date startDate) {
        // GE on the range key keeps logs whose formatted date string is at or after the formatted
        // startDate.
        Condition rangeKeyCondition = new Condition().withComparisonOperator(ComparisonOperator.GE)
                .withAttributeValueList(new AttributeValue().withS(Utils.formatDate(startDate)));
        DynamoDBQueryExpression query = new DynamoDBQueryExpression(new AttributeValue().withS(userId));
        query.setRangeKeyCondition(rangeKeyCondition);
        return mapper.query(UserDeviceLog.class, query);
    }

    @Override
    public List<UserDeviceLog> getAllByUserId(String userId, Date startDate, Date endDate) {
        // BETWEEN is inclusive at both ends, so logs dated exactly at startDate or endDate are
        // included.
        Condition rangeKeyCondition = new Condition().withComparisonOperator(ComparisonOperator.BETWEEN)
                .withAttributeValueList(new AttributeValue().withS(Utils.formatDate(startDate)),
                        new AttributeValue().withS(Utils.formatDate(endDate)));
        DynamoDBQueryExpression query = new DynamoDBQueryExpression(new AttributeValue().withS(userId));
        query.setRangeKeyCondition(rangeKeyCondition);
        return mapper.query(UserDeviceLog.class, query);
    }

    @Override
    public List<UserDeviceLog> getAllByDeviceId(String deviceId) {
        DynamoDBQueryExpression query = new DynamoDBQueryExpression(new AttributeValue().withS(deviceId));
        // Device-side items come back from the query and are converted before return.
        List<DeviceUserLog> devices = mapper.query(DeviceUserLog.class, query);
        return convert(devices);
    }

    @Override
    public List<UserDeviceLog> getAllByDeviceId(String deviceId, Date startDate) {
        Condition rangeKeyCondition = new Condition().withComparisonOperator(ComparisonOperator.GE)
                .withAttributeValueList(new AttributeValue().withS(Utils.formatDate(startDate)));
        DynamoDBQueryExpression query = new DynamoDBQueryExpression(new AttributeValue().withS(deviceId));
        query.setRangeKeyCondition(rangeKeyCondition);
        List<DeviceUserLog> udevices = mapper.query(DeviceUserLog.class, query);
        return convert(udevices);
    }

    @Override
    public List<UserDeviceLog> getAllByDeviceId(String deviceId, Date startDate, Date endDate) {
        Condition rangeKeyCondition = new Condition().withComparisonOperator(ComparisonOperator.BETWEEN)
                .withAttributeValueList(new AttributeValue().withS(Utils.formatDate(startDate)),
                        new AttributeValue().withS(Utils.formatDate(endDate)));
        DynamoDBQueryExpression query = new DynamoDBQueryExpression(new AttributeValue().withS(deviceId));
        query.setRangeKeyCondition(rangeKeyCondition);
        List<DeviceUserLog> udevices = mapper.query(DeviceUserLog.class, query);
        return convert(udevices);
    }

    /**
     * Converts a query result element by element and keeps its order. A null list yields null
     * rather than an empty list, and a null element stays null.
     */
    private List<UserDeviceLog> convert(List<DeviceUserLog> udevices){
        List<UserDeviceLog> res = null;
        if (udevices != null) {
            res = new ArrayList<UserDeviceLog>();
            for (DeviceUserLog device : udevices) {
                res.add(convertDULToUDL(device));
            }
        }
        return res;
    }

    @Override
    public void delete(UserDeviceLog userDevicesLogEntity) {
        if (userDevicesLogEntity == null){
            return;
        }
        // The device-side twin is located through the device id and date held on the given entity,
        // because the caller passes only the user-side object.
        DeviceUserLog devicesUserLogEntity = mapper.load(DeviceUserLog.class, userDevicesLogEntity.getDeviceId(), userDevicesLogEntity.getDate());
        mapper.delete(userDevicesLogEntity);
        mapper.delete(devicesUserLogEntity);
    }

    @Override
    public void deleteByUserId(String userId,Date date) {
        // The argument is a Date, so this resolves to the Date overload, which formats it first. A
        // missing record gives null, and delete then returns without doing anything.
        UserDeviceLog userDevicesLogEntity = getByUserId(userId, date);
        delete(userDevicesLogEntity);
    }

    @Override
    public void deleteByDeviceId(String deviceId,Date date) {
        // The device-side copy is loaded first because it holds the user id needed to find the
        // user-side twin.
        DeviceUserLog devicesUserLogEntity = mapper.load(DeviceUserLog.class, deviceId,
                                                                Utils.formatDate(date));
        if (devicesUserLogEntity != null){
            // Looks up the user-side copy with the user id and date stored on the device record,
            // not with the arguments, then deletes both copies.
            UserDeviceLog userDevicesLogEntity = getByUserId(devicesUserLogEntity.getUserId(), devicesUserLogEntity.getDate());
            mapper.delete(userDevicesLogEntity);
            mapper.delete(devicesUserLogEntity);

        }

    }

    @Override
    public UserDeviceLog getByUserId(String userId, Date date) {
        return getByUserId(userId, Utils.formatDate(date));
    }

    @Override
    public UserDeviceLog getByDeviceId(String deviceId, Date date) {
        return getByDeviceId(deviceId, Utils.formatDate(date));
    }

}
