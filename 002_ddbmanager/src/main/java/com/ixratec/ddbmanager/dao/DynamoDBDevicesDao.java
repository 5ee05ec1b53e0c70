package com.ixratec.ddbmanager.dao;

import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapperConfig;
import com.ixratec.ddbmanager.entities.DevicesEntity;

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
	
	private DictionaryDao dictionaryDao;
	
	public DynamoDBDevicesDao(AmazonDynamoDBClient client){
		mapper = new DynamoDBMapper(client);
		dictionaryDao = new DynamoDBRangeKeyDictionaryDao(client);
		this.client = client;
	}
	

	@Override
	public void add(DevicesEntity device) {
		mapper.save(device);
		dictionaryDao.addDevice(device.getDeviceId());
	}

	@Override
	public DevicesEntity get(String deviceId) {
		return mapper.load(DevicesEntity.class, deviceId);
	}

	@Override
	public void update(DevicesEntity device) {
		DynamoDBMapperConfig config = new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.UPDATE);
		mapper.save(device,config);
	}


	@Override
	public void delete(DevicesEntity device) {
		mapper.delete(device);
		dictionaryDao.deleteDevice(device.getDeviceId());
	}


	@Override
	public void delete(String deviceId) {
		DevicesEntity device = get(deviceId);
		if(device != null) delete(device);
		
	}


	@Override
	public List<DevicesEntity> get(Set<String> deviceIds) {
		if(deviceIds == null || deviceIds.size() == 0)
		{
			return new ArrayList<DevicesEntity>(0);
		}
			
			LoadEntitiesThread<DevicesEntity> loadDevices = new LoadEntitiesThread<DevicesEntity>(DevicesEntity.class,deviceIds,client);
			ExecutorService pool = Executors.newSingleThreadExecutor();
			Future<List<DevicesEntity>> devicesFuture = pool.submit(loadDevices);
			List<DevicesEntity> devices = null;
			 try {
				while(!devicesFuture.isDone())
				{
					Thread.sleep(10);
				}
				devices = devicesFuture.get();
			} catch (InterruptedException e) {
			
				e.printStackTrace();
			} catch (ExecutionException e) {
				
				e.printStackTrace();
			}finally{
				pool.shutdown();
			}
			return devices;
	
	}

}
