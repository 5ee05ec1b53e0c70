/*
 * Persists Device objects through a DynamoDBMapper and keeps a range-key dictionary DAO in step
 * with device ids: add and delete change both, while update only rewrites the device item. Bulk
 * reads run on a one-thread executor and the caller blocks until the result is ready.
 */
package com.ixratec.ddbmanager.dao;

import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapperConfig;
import com.ixratec.ddbmanager.exceptions.DynamoManagerRuntimeException;
import com.ixratec.s3manager.Device;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class DynamoDBDevicesDao implements DevicesDao {
	
	private DynamoDBMapper mapper;
	
	private AmazonDynamoDBClient client;
	
	/**
	 * Own instance built in the constructor, separate from the factory's cached dictionary DAO.
	 */
	private DictionaryDao dictionaryDao;
	
	public DynamoDBDevicesDao(AmazonDynamoDBClient client){
		mapper = new DynamoDBMapper(client);
		dictionaryDao = new DynamoDBRangeKeyDictionaryDao(client);
		this.client = client;
	}
	

	@Override
	public void add(Device device) {
		mapper.save(device);
		dictionaryDao.addDevice(device.getDeviceId());
	}

	@Override
	public Device get(String deviceId) {
		return mapper.load(Device.class, deviceId);
	}

	@Override
	public void update(Device device) {
		// UPDATE save behaviour writes the object's attributes onto the existing item instead of
		// replacing it.
		DynamoDBMapperConfig config = new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.UPDATE);
		mapper.save(device,config);
	}


	@Override
	public void delete(Device device) {
		mapper.delete(device);
		dictionaryDao.deleteDevice(device.getDeviceId());
	}


	@Override
	public void delete(String deviceId) {
		// The item is loaded first so the id-based delete can reuse delete(Device), which also
		// updates the dictionary; an unknown id does nothing.
		Device device = get(deviceId);
		if(device != null) delete(device);
		
	}


	@Override
	public List<Device> get(Set<String> deviceIds) {
		// Null or empty input returns an empty list without starting a thread.
		if(deviceIds == null || deviceIds.size() == 0)
		{
			return new ArrayList<Device>(0);
		}
			
			LoadEntitiesThread<Device> loadDevices = new LoadEntitiesThread<Device>(Device.class,deviceIds,client);
			ExecutorService pool = Executors.newSingleThreadExecutor();
			Future<List<Device>> devicesFuture = pool.submit(loadDevices);
			List<Device> devices = null;
			 try {
				// Checks every 10 ms until the task finishes; an interrupt restores the thread's
				// flag before being rethrown wrapped, and a task failure is rethrown with its own
				// cause.
				while(!devicesFuture.isDone())
				{
					Thread.sleep(10);
				}
				devices = devicesFuture.get();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new DynamoManagerRuntimeException(e);
			} catch (ExecutionException e) {
				throw new DynamoManagerRuntimeException(e.getCause());
			}finally{
				pool.shutdown();
			}
			return devices;
	
	}

}
