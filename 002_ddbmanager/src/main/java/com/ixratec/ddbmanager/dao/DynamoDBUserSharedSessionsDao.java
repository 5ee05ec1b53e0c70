package com.ixratec.ddbmanager.dao;

import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapperConfig;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBQueryExpression;
import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.ixratec.ddbmanager.entities.SharedUserEntity;
import com.ixratec.ddbmanager.entities.UserLoginEntity;
import com.ixratec.ddbmanager.entities.UserSharedSessionEntity;
import com.ixratec.ddbmanager.utils.DynamoDBUtils;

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
    public List<UserSharedSessionEntity> get(String userId)
    {
        DynamoDBQueryExpression query = new DynamoDBQueryExpression(new AttributeValue().withS(userId));
        return mapper.query(UserSharedSessionEntity.class, query);
    }

    @Override
    public void share(UserSharedSessionEntity shared)
    {
        DynamoDBMapperConfig config = new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.CLOBBER);
        SharedUserEntity myshared = new SharedUserEntity();
        myshared.setId(shared.getSender());
        myshared.setDate(shared.getDate());
        myshared.setReceiverId(shared.getId());
        myshared.setSession(shared.getSession());
        
        mapper.save(shared, config);
        mapper.save(myshared, config);
    }

    @Override
    public void delete(UserSharedSessionEntity shared)
    {
        if(shared != null)
        {
            SharedUserEntity myshared = (SharedUserEntity) mapper.load(SharedUserEntity.class,shared.getSender(), shared.getSession());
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
        UserSharedSessionEntity shared = get(id, date);
        delete(shared);
    }

    @Override
    public void delete(String id, Date date)
    {
        UserSharedSessionEntity shared = get(id, date);
        delete(shared);

    }

    @Override
    public UserSharedSessionEntity get(String userId, String date)
    {
        return (UserSharedSessionEntity) mapper.load(UserSharedSessionEntity.class,userId, date);
    }

    @Override
    public UserSharedSessionEntity get(String userId, Date date)
    {
        return get(userId, DynamoDBUtils.convertDateToString(date));
    }
    
    @Override
    public List<UserSharedSessionEntity> getMyShared(String userId) {

        // Returns the details of all sessions this user has shared with others.
        DynamoDBQueryExpression query = new DynamoDBQueryExpression(new AttributeValue().withS(userId));
        List<SharedUserEntity> myShared = mapper.query(SharedUserEntity.class, query);
        
        List<UserSharedSessionEntity> shareds = new ArrayList<UserSharedSessionEntity>();
        if (myShared!=null) {
            for (SharedUserEntity shared : myShared) {
                shareds.add(get(shared.getReceiverId(), shared.getDate()));
            }
        }
        return shareds;
    }
    
    @Override
    public List<UserSharedSessionEntity> getByEmail(String email) {
        UserLoginEntity login = (UserLoginEntity) mapper.load(UserLoginEntity.class, email);
        if(login != null)
        {
            return get(login.getId());
        }
        return null;
    }
}
