/*
 * Keeps a min and a max value per item as MinMaxEntity records keyed by the item and the type
 * string "min" or "max". Setting and incrementing load the record first: a missing one is created
 * and saved with CLOBBER, and an existing one is saved with UPDATE.
 */
package com.ixratec.ddbmanager.dao;

import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapperConfig;
import com.ixratec.s3manager.MinMaxEntity;

public class DynamoDBMinMaxDao implements MinMaxDao {

	private DynamoDBMapper mapper;
	
	public DynamoDBMinMaxDao(AmazonDynamoDBClient client) {
		mapper = new DynamoDBMapper(client);
	}

	@Override
	public void setMax(String item, Long value) {
		setValue(item, "max", value);
	}
	
	/**
	 * Shared by setMax and setMin, which differ only in the type string passed in.
	 */
	private void setValue(String item, String type, Long value){
		MinMaxEntity mm = mapper.load(MinMaxEntity.class, item, type);
		DynamoDBMapperConfig config;
		if(mm==null){
			config = new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.CLOBBER);
			mm = new MinMaxEntity();
			mm.setItem(item);
			mm.setType(type);
		}else{
			config = new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.UPDATE);
		}
		mm.setValue(value);
		mapper.save(mm, config);
	}

	@Override
	public void setMin(String item, Long value) {
		setValue(item, "min", value);
	}

	@Override
	public MinMaxEntity getMax(String item) {
		return mapper.load(MinMaxEntity.class, item, "max");
	}

	@Override
	public MinMaxEntity getMin(String item) {
		return mapper.load(MinMaxEntity.class, item, "min");
	}

	@Override
	public void incMax(String item) {
		MinMaxEntity mm = mapper.load(MinMaxEntity.class, item, "max");
		DynamoDBMapperConfig config;
		if(mm==null){
			config = new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.CLOBBER);
			mm = new MinMaxEntity();
			mm.setItem(item);
			mm.setType("max");
			// A new max starts at 0 and is then incremented, so the first incMax stores 1; an
			// existing value of 5 becomes 6.
			mm.setValue(0L);
		}else{
			config = new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.UPDATE);
		}
		mm.setValue(mm.getValue()+1);
		mapper.save(mm, config);
	}

	@Override
	public void update(MinMaxEntity mm) {
		DynamoDBMapperConfig config = new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.UPDATE);
		mapper.save(mm, config);
	}

	@Override
	public void delete(String item) {
		MinMaxEntity max = mapper.load(MinMaxEntity.class, item, "max");
		MinMaxEntity min = mapper.load(MinMaxEntity.class, item, "min");
		if(max!=null){
			mapper.delete(max);
		}
		if(min!=null){
			mapper.delete(min);
		}
	}

}
