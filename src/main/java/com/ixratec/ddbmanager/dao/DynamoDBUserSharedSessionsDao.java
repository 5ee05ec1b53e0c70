/*
 * Stores shared sessions as SharedItem rows keyed by the receiver's id and a date, plus a
 * SharedUser mirror row keyed by the sender that records the receiver, date and session. Sharing
 * writes both rows and deleting removes both, so the sender can list what they shared. getMyShared
 * queries the mirror rows for a sender and loads each matching SharedItem by receiver id and date.
 */
package com.ixratec.ddbmanager.dao;

import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapperConfig;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBQueryExpression;
import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.ixratec.s3manager.LoginRecord;
import com.ixratec.s3manager.SharedItem;
import com.ixratec.s3manager.SharedUser;
import com.ixratec.s3manager.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DynamoDBUserSharedSessionsDao implements UserSharedSessionsDao{

    private DynamoDBMapper mapper;
    
    public DynamoDBUserSharedSessionsDao(AmazonDynamoDBClient client)
    {
        mapper = new DynamoDBMapper(client);
    }
    
    @Override
    public List<SharedItem> get(String userId)
    {
        DynamoDBQueryExpression query = new DynamoDBQueryExpression(new AttributeValue().withS(userId));
        return mapper.query(SharedItem.class, query);
    }

    @Override
    public void share(SharedItem shared)
    {
        // Both rows are saved with CLOBBER, the receiver's SharedItem first and the sender's
        // mirror second; an exception on the second save leaves the first in place.
        DynamoDBMapperConfig config = new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.CLOBBER);
        SharedUser myshared = new SharedUser();
        myshared.setId(shared.getSender());
        myshared.setDate(shared.getDate());
        myshared.setReceiverId(shared.getId());
        myshared.setSession(shared.getSession());
        
        mapper.save(shared, config);
        mapper.save(myshared, config);
    }

    @Override
    public void delete(SharedItem shared)
    {
        if(shared != null)
        {
            // The mirror is looked up by sender id and session id; the SharedItem is deleted even
            // when no mirror row is found.
            SharedUser myshared = mapper.load(SharedUser.class,shared.getSender(), shared.getSession());
            if(myshared != null)
            {
                mapper.delete(myshared);
            }
            mapper.delete(shared);
        }
    }

    @Override
    public void delete(String id, String date)
    {
        // A missing item loads as null and delete then does nothing.
        SharedItem shared = get(id, date);
        delete(shared);
    }

    @Override
    public void delete(String id, Date date)
    {
        SharedItem shared = get(id, date);
        delete(shared);

    }

    @Override
    public SharedItem get(String userId, String date)
    {
        return mapper.load(SharedItem.class,userId, date);
    }

    @Override
    public SharedItem get(String userId, Date date)
    {
        return get(userId, Utils.formatDate(date));
    }
    
    @Override
    public List<SharedItem> getMyShared(String userId) {

        // Returns the details of all sessions this user has shared with others.
        DynamoDBQueryExpression query = new DynamoDBQueryExpression(new AttributeValue().withS(userId));
        List<SharedUser> myShared = mapper.query(SharedUser.class, query);
        
        List<SharedItem> shareds = new ArrayList<SharedItem>();
        if (myShared!=null) {
            for (SharedUser shared : myShared) {
                // Each mirror row costs one more load; if its SharedItem no longer exists, the
                // load returns null and that null goes into the list.
                shareds.add(get(shared.getReceiverId(), shared.getDate()));
            }
        }
        return shareds;
    }
    
    @Override
    public List<SharedItem> getByEmail(String email) {
        LoginRecord login = mapper.load(LoginRecord.class, email);
        if(login != null)
        {
            return get(login.getId());
        }
        // An unknown email gives null here, not an empty list.
        return null;
    }
}
