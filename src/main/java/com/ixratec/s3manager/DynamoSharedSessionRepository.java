/*
 * Stores each shared item twice in DynamoDB: as a SharedItem keyed by the receiver and date, and
 * as a SharedUser keyed by the sender that points back to the receiver. Saving writes both
 * entries, deleting removes both, and listing by sender walks the SharedUser entries and loads the
 * matching SharedItem for each. Email lookups resolve the user id through the login record.
 */
package com.ixratec.s3manager;

import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapperConfig;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBQueryExpression;
import com.amazonaws.services.dynamodb.model.AttributeValue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Shared session Dao implementation 
 * */
public class DynamoSharedSessionRepository implements TokenDao{
	private DynamoDBMapper mapper;
	
	public DynamoSharedSessionRepository(AmazonDynamoDBClient client)
	{
	 mapper=new  DynamoDBMapper(client);
	}
	
	
	@Override
	public List<SharedItem> findTokens(String userId)
	{
	  // Hash-key-only query returning every item stored under this user id as receiver.
	  DynamoDBQueryExpression query=new DynamoDBQueryExpression(
				new AttributeValue().withS(userId));
	  return mapper.query(SharedItem.class, query);
	}
	
	@Override
	public void saveToken(SharedItem shared)
	{
		DynamoDBMapperConfig config=
				new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.CLOBBER);
		
		// The sender-side entry copies sender, date, session and receiver id, so
		// findTokensBySender can load the item back from receiver and date.
		SharedUser myshared=new SharedUser();
		myshared.setId(shared.getSender());
		myshared.setDate(shared.getDate());
		myshared.setReceiverId(shared.getId());
		myshared.setSession(shared.getSession());
		
		// Both writes use CLOBBER, replacing any entry already stored at the same keys.
		mapper.save(shared,config);
		mapper.save(myshared,config);
		
	}
	
	@Override
	public void deleteToken(SharedItem shared) 
	{
		if(shared != null) {
			// The sender-side entry is looked up by sender and session and deleted only if found;
			// the item itself is deleted afterwards either way.
			SharedUser myshared=mapper.load(SharedUser.class, shared.getSender(), shared.getSession());
			if(myshared != null)
			{
				mapper.delete(myshared);
			}
			mapper.delete(shared);
		}
	}
	
	@Override
	public void removeToken(String id, String date) {
		SharedItem shared=findToken(id, date);
		// findToken yields null when nothing is stored, and deleteToken then does nothing.
		deleteToken(shared);
		
	}


	@Override
	public void removeTokenByDate(String id, Date date) {
		SharedItem shared=findTokenByDate(id, date);
		deleteToken(shared);	
	}


	@Override
	public SharedItem findToken(String userId, String date)
	{
		return mapper.load(SharedItem.class, userId, date);
	}


	@Override
	public SharedItem findTokenByDate(String userId, Date date) 
	{
		return  findToken(userId,Utils.formatDate(date));
	}


	@Override
	public List<SharedItem> findTokensBySender(String userId)
	{
		DynamoDBQueryExpression query=new DynamoDBQueryExpression(
				new AttributeValue().withS(userId));
		
		List<SharedUser> myShared=mapper.query(SharedUser.class, query);
		List<SharedItem> shareds=new ArrayList<SharedItem>();
		if(myShared != null)
		{
		 for(SharedUser shared:myShared)
		 {
			// One load per sender entry; when no item exists at that receiver and date, null is
			// added in its place.
			SharedItem item=findToken(shared.getReceiverId(),shared.getDate());
			shareds.add(item);
		 }
		}
		
		return shareds;
	}

	@Override
	public List<SharedItem> listTokens(String email)
	{
		LoginRecord login=mapper.load(LoginRecord.class, email);
		if(login != null)
		{
		 return findTokens(login.getId());
		}
		
		// Unlike the session key lookups, an unknown email gives null rather than an empty list.
		return null;
	}
	


}
