/*
 * Persists Device items with a DynamoDBMapper and mirrors device ids in a SimpleIdRegistry. save
 * writes the item and then adds its id; update deletes the item and then removes its id; delete
 * performs an UPDATE-behavior save and leaves the registry alone. deleteById loads the device and
 * routes it through update. findAllByIds fetches many devices with a BatchLoader on a one-thread
 * pool and blocks until it finishes.
 */
package com.ixratec.s3manager;

import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapperConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class DynamoDeviceStore implements Repository<Device> {
    private DynamoDBMapper mapper;
    private AmazonDynamoDBClient dynamoClient;
    /**
     * Written by save and update, and untouched by delete.
     */
    private ItemSetStore idRegistry; 

    public DynamoDeviceStore(AmazonDynamoDBClient dynamoClient) {
        this.mapper = new DynamoDBMapper(dynamoClient);
        this.idRegistry = new SimpleIdRegistry(dynamoClient);
        this.dynamoClient = dynamoClient;
	}
	@Override
	public void save(Device device) {
		mapper.save(device);
		// The id is registered only after the item save returns, so a throwing save leaves the
		// registry unchanged.
		idRegistry.addDeviceId(device.getDeviceId());
	}

	@Override
	public Device findById(String deviceId) {
		return  mapper.load(Device.class, deviceId);
	}

	// Saves only the changed attributes of the device
	@Override
	public void delete(Device device) {
        DynamoDBMapperConfig config = new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.UPDATE);
        mapper.save(device, config);
	}
	// Deletes the device and removes its id from the id set
	@Override
	public void update(Device device) {
        mapper.delete(device);
        idRegistry.removeDeviceId(device.getDeviceId());
	}
	
	@Override
	public void deleteById(String deviceId) {
		// Loading first means an unknown id does nothing. A found device goes through update,
		// which removes both the item and its registry id.
		Device device = findById(deviceId);
        if (device != null) {
            update(device);		
        }
	}
	// Loads the devices in a background batch and waits for the result
	@Override
	public List<Device> findAllByIds(Set<String> deviceIds) {
		
		if (deviceIds == null || deviceIds.size() == 0) return new ArrayList<Device>(0);
		BatchLoader<Device> loadDevices = new BatchLoader<Device>(Device.class, deviceIds, dynamoClient);
        // A fresh single-thread pool is made on each call and shut down in finally, so its thread
        // does not linger.
        ExecutorService pool = Executors.newSingleThreadExecutor();
        Future<List<Device>> devicesFuture = pool.submit(loadDevices);
        List<Device> loaded = null;
		try {
			while (!devicesFuture.isDone()) {
				Thread.sleep(10);
			}
			loaded = devicesFuture.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} finally {
			pool.shutdown();
		}
		// Null when the wait is interrupted or the batch load throws; the exception is only
		// printed.
		return loaded;
	}
	
	
}
