/*
 * Reads and writes per-user session records in DynamoDB through one mapper, keyed by user id with
 * a date string as the range key, and keeps a second conflicted-session store in step with it.
 * Every add and delete touches the main table first and then the conflicted store, and every list
 * read queries the table and then appends conflicted records whose session id the table did not
 * return. Plain and active sessions follow the same two-step pattern in parallel. Date overloads
 * format the Date with Utils.formatDate and delegate, and email overloads resolve a LoginRecord to
 * a user id before delegating.
 */
package com.ixratec.ddbmanager.dao;

import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapperConfig;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBQueryExpression;
import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.amazonaws.services.dynamodb.model.ComparisonOperator;
import com.amazonaws.services.dynamodb.model.Condition;
import com.ixratec.ddbmanager.entities.AbstractUserSessionEntity;
import com.ixratec.ddbmanager.entities.ActiveUserConflictedSessionEntity;
import com.ixratec.ddbmanager.entities.ActiveUserSessionEntity;
import com.ixratec.ddbmanager.entities.UserConflictedSessionEntity;
import com.ixratec.ddbmanager.entities.UserSessionEntity;
import com.ixratec.s3manager.LoginRecord;
import com.ixratec.s3manager.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DynamoDBUserSessionsDao implements UserSessionsDao{

    /**
     * Built once from the client in the constructor and shared by every method; the table each
     * call hits is picked by the entity class passed to it.
     */
    private DynamoDBMapper mapper;
    /**
     * Conflicted-session store that mirrors every add and delete; list reads union its records
     * with the table's so sessions held only there still appear.
     */
    private UserConflictedSessionDao conflictedDao;
    
    public DynamoDBUserSessionsDao(AmazonDynamoDBClient client)
    {
        mapper = new DynamoDBMapper(client);
        conflictedDao = new DynamoDBUserConflictedSessionDao(client);
    }
    
    @Override
    public List<UserSessionEntity> getSessionEntities(String userId)
    {
        // Without a date condition, the hash-key query returns every row stored for this user.
        List<UserSessionEntity> result = getAbstractSessionEntities(userId, UserSessionEntity.class);
        List<UserConflictedSessionEntity> conflicted = conflictedDao.getAll(userId);
        return mergeConflictedToSession(result, conflicted);
    }
    
    /**
     * Unions table rows with conflicted records, matching on session id only. Example: table
     * sessions {a, b} and conflicted recIds {b, c} give a, b, then a new entity for c built from
     * the conflicted record's user id, recId and date; b is not added twice.
     */
    private List<UserSessionEntity> mergeConflictedToSession(List<UserSessionEntity> sessions, List<UserConflictedSessionEntity> conflicted)
    {
        Set<String> loadedRecIds = new HashSet<String>(sessions.size());
        for(UserSessionEntity session : sessions)
        {
            loadedRecIds.add(session.getSession());
        }
        // Copies into a new ArrayList so the appends below go into a list this method owns instead
        // of the list passed in.
        sessions = new ArrayList<UserSessionEntity>(sessions);
        for(UserConflictedSessionEntity confl : conflicted)
        {
            String recId = confl.getRecId();
            // A conflicted record is dropped whenever any table row has the same session id, even
            // if its date differs.
            if(!loadedRecIds.contains(recId))
            {
                UserSessionEntity session = new UserSessionEntity();
                session.setId(confl.getUserId());
                session.setSession(recId);
                session.setDate(confl.getDate());
                sessions.add(session);
            }
        }
        return sessions;
    }
    
    /**
     * Same union as mergeConflictedToSession, for active sessions and active conflicted records.
     */
    private List<ActiveUserSessionEntity> mergeActiveConflictedToSession(List<ActiveUserSessionEntity> sessions, List<ActiveUserConflictedSessionEntity> conflicted)
    {
        Set<String> loadedRecIds = new HashSet<String>(sessions.size());
        for(ActiveUserSessionEntity session : sessions)
        {
            loadedRecIds.add(session.getSession());
        }
        sessions = new ArrayList<ActiveUserSessionEntity>(sessions);
        for(ActiveUserConflictedSessionEntity confl : conflicted)
        {
            String recId = confl.getRecId();
            if(!loadedRecIds.contains(recId))
            {
                ActiveUserSessionEntity session = new ActiveUserSessionEntity();
                session.setId(confl.getUserId());
                session.setSession(recId);
                session.setDate(confl.getDate());
                sessions.add(session);
            }
        }
        return sessions;
    }
    
    /**
     * Queries with the user id as hash key and no range condition; the mapper resolves the table
     * and row type from clazz.
     */
    private <T extends AbstractUserSessionEntity> List<T> getAbstractSessionEntities(String userId, Class<T> clazz)
    {
        DynamoDBQueryExpression query = new DynamoDBQueryExpression(new AttributeValue().withS(userId));
        return mapper.query(clazz, query);
    }

    @Override
    public Set<String> get(String userId)
    {
        // Returns the merged list reduced to session ids, so duplicates collapse.
        return getIds(getSessionEntities(userId));
    }
    
    /**
     * A HashSet holds the ids, so repeats appear once and the list's order is not kept.
     */
    private <T extends AbstractUserSessionEntity> Set<String> getIds(List<T> sessions)
    {
        Set<String> sessionIds = new HashSet<String>();
        for(T session : sessions)
        {
            sessionIds.add(session.getSession());
        }
        return sessionIds;
    }

    @Override
    public void add(UserSessionEntity session)
    {
        // The table row is written before the conflicted record; if the table save throws, no
        // conflicted record is written.
        addAbstract(session);
        conflictedDao.save(session.getId(), session.getDate(), session.getSession());
    }
    
    private <T extends AbstractUserSessionEntity> void addAbstract(T session)
    {
        // CLOBBER overwrites the whole item at the entity's key without a version check, so a
        // second session saved for the same user and date replaces the first.
        DynamoDBMapperConfig config = new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.CLOBBER);
        mapper.save(session, config);
    }
    
    /**
     * Deletes only if the row now stored at the session's id and date still holds the same session
     * id, so a different session that has taken that key is left in place; a null session does
     * nothing.
     */
    private <T extends AbstractUserSessionEntity> void deleteAbstract(T session, Class<T> clazz)
    {
        if(session != null)
        {
            T loaded = mapper.load(clazz, session.getId(),session.getDate());
            if(loaded != null && loaded.getSession().equals(session.getSession()))
                mapper.delete(session);
        }
    }
    
    private <T extends AbstractUserSessionEntity> void deleteAbstract(String id, String date, Class<T> clazz)
    {
        T session = mapper.load(clazz,id,date);
        deleteAbstract(session, clazz);
        
    }
    
    /**
     * Builds an entity from the three values with no table read; the delete and copy paths use it
     * as a key plus expected session id.
     */
    private UserSessionEntity createSessionEntity(String id, String date, String recId)
    {
        UserSessionEntity entity = new UserSessionEntity();
        entity.setId(id);
        entity.setSession(recId);
        entity.setDate(date);
        return entity;
    };
    
    private UserSessionEntity createSessionEntity(String id, Date date, String recId)
    {
        // Formats the Date into the string range-key form used by the String overload.
        return createSessionEntity(id, Utils.formatDate(date), recId);
    }

    @Override
    public void delete(String id, Date date, String recId)
    {
        delete(createSessionEntity(id, date, recId));
    }

    @Override
    public void delete(UserSessionEntity session)
    {
        // The table delete is guarded by the session-id check, but the conflicted delete below is
        // made with the given id, date and session either way.
        deleteAbstract(session, UserSessionEntity.class);
        conflictedDao.delete(session.getId(),session.getDate(), session.getSession());
    }

    @Override
    public void delete(String id, String date, String recId)
    {
        delete(createSessionEntity(id, date, recId));
    }
    
    @Override
    public List<UserSessionEntity> getSessionEntities(String userId, String startDate)
    {
        List<UserSessionEntity> result = getAbstractSessionEntities(userId, startDate, UserSessionEntity.class);
        // The conflicted store is filtered with the same start date so both sources cover the same
        // window before merging.
        List<UserConflictedSessionEntity> conflicted = conflictedDao.getSessionsList(userId, startDate);
        return mergeConflictedToSession(result, conflicted);
    }
    
    private <T extends AbstractUserSessionEntity> List<T> getAbstractSessionEntities(String userId, String startDate, Class<T> clazz)
    {
        // GE on the range key keeps rows whose date string is greater than or equal to startDate;
        // the comparison is on the string values.
        Condition rangeKeyCondition = new Condition().withComparisonOperator(ComparisonOperator.GE)
                    .withAttributeValueList(
                            new AttributeValue().withS(startDate));
        DynamoDBQueryExpression query = new DynamoDBQueryExpression(new AttributeValue().withS(userId));
        query.setRangeKeyCondition(rangeKeyCondition);
        return mapper.query(clazz, query);
    }
    
    @Override
    public List<UserSessionEntity> getSessionEntities(String userId, Date startDate)
    {
        return getSessionEntities(userId, Utils.formatDate(startDate));
    }
    
    @Override
    public List<UserSessionEntity> getSessionEntities(String userId, String startDate, String endDate)
    {
        List<UserSessionEntity> result = getAbstractSessionEntities(userId, startDate, endDate, UserSessionEntity.class);
        List<UserConflictedSessionEntity> conflicted = conflictedDao.getSessionsList(userId, startDate, endDate);
        return mergeConflictedToSession(result, conflicted);
    }
    
    private <T extends AbstractUserSessionEntity> List<T> getAbstractSessionEntities(String userId, String startDate, String endDate, Class<T> clazz)
    {
        // BETWEEN is inclusive at both ends, so rows dated exactly startDate or endDate are
        // returned.
        Condition rangeKeyCondition = new Condition().withComparisonOperator(ComparisonOperator.BETWEEN)
                .withAttributeValueList(
                                        new AttributeValue().withS(startDate),
                                        new AttributeValue().withS(endDate)
                                        );
        DynamoDBQueryExpression query = new DynamoDBQueryExpression(new AttributeValue().withS(userId));
        query.setRangeKeyCondition(rangeKeyCondition);
        return mapper.query(clazz, query);
        
    }
    
    @Override
    public List<UserSessionEntity> getSessionEntities(String userId, Date startDate, Date endDate)
    {
        return getSessionEntities(userId, Utils.formatDate(startDate), Utils.formatDate(endDate));
    }
    
    @Override
    public Set<String> get(String userId, String startDate)
    {
        
        return getIds(getSessionEntities(userId, startDate));
    }
    
    @Override
    public Set<String> get(String userId, String startDate, String endDate)
    {
        return getIds(getSessionEntities(userId, startDate, endDate));
    }
    
    @Override
    public Set<String> get(String userId, Date startDate, Date endDate)
    {
        return getIds(getSessionEntities(userId, startDate, endDate));
    }
    
    @Override
    public Set<String> get(String userId, Date startDate)
    {
        return get(userId, Utils.formatDate(startDate));
    }
    
    @Override
    public UserSessionEntity getSessionEntity(String userId, String date)
    {
        // A direct key load with no conflicted-store merge; the mapper returns null when no row
        // has this user id and date.
        return mapper.load(UserSessionEntity.class,userId, date);
    }
    
    @Override
    public UserSessionEntity getSessionEntity(String userId, Date date)
    {
        return getSessionEntity(userId, Utils.formatDate(date));
    }

    @Override
    public Set<String> getByEmail(String email)
    {
        // LoginRecord is loaded with the email as its key; its id is the user id passed to the
        // session queries.
        LoginRecord login = mapper.load(LoginRecord.class, email);
        if(login != null)
        {
            return get(login.getId());
        }
        // An unknown email yields an immutable empty set, so callers cannot add to it.
        return Collections.emptySet();
    }

    @Override
    public Set<String> getByEmail(String email, String startDate)
    {
        LoginRecord login = mapper.load(LoginRecord.class, email);
        if(login != null)
        {
            return get(login.getId(), startDate);
        }
        return Collections.emptySet();
    }

    @Override
    public Set<String> getByEmail(String email, Date startDate)
    {
        LoginRecord login = mapper.load(LoginRecord.class, email);
        if(login != null)
        {
            return get(login.getId(), startDate);
        }
        return Collections.emptySet();
    }

    @Override
    public Set<String> getByEmail(String email, String startDate, String endDate)
    {
        LoginRecord login = mapper.load(LoginRecord.class, email);
        if(login != null)
        {
            return get(login.getId(), startDate, endDate);
        }
        return Collections.emptySet();
    }

    @Override
    public Set<String> getByEmail(String email, Date startDate, Date endDate)
    {
        LoginRecord login = mapper.load(LoginRecord.class, email);
        if(login != null)
        {
            return get(login.getId(), startDate, endDate);
        }
        return Collections.emptySet();
    }

    @Override
    public List<ActiveUserSessionEntity> getActiveSessionEntities(String userId)
    {
        // Active sessions follow the plain flow: table query, then the conflicted store's active
        // records, then a merge by session id.
        List<ActiveUserSessionEntity> result = getAbstractSessionEntities(userId, ActiveUserSessionEntity.class);
        List<ActiveUserConflictedSessionEntity> conflicted = conflictedDao.getAllActive(userId);
        return mergeActiveConflictedToSession(result, conflicted);
    }

    @Override
    public List<ActiveUserSessionEntity> getActiveSessionEntities(String userId, String startDate)
    {
        List<ActiveUserSessionEntity> result = getAbstractSessionEntities(userId, startDate, ActiveUserSessionEntity.class);
        List<ActiveUserConflictedSessionEntity> conflicted = conflictedDao.getActiveSessionsList(userId, startDate);
        return mergeActiveConflictedToSession(result, conflicted);
    }

    @Override
    public List<ActiveUserSessionEntity> getActiveSessionEntities(String userId, Date startDate)
    {
        return getActiveSessionEntities(userId, Utils.formatDate(startDate));
    }

    @Override
    public List<ActiveUserSessionEntity> getActiveSessionEntities(String userId, String startDate, String endDate)
    {
        // Both sources are filtered with the same inclusive start and end dates before merging.
        List<ActiveUserSessionEntity> result = getAbstractSessionEntities(userId, startDate, endDate, ActiveUserSessionEntity.class);
        List<ActiveUserConflictedSessionEntity> conflicted = conflictedDao.getActiveSessionsList(userId, startDate, endDate);
        return mergeActiveConflictedToSession(result, conflicted);
    }

    @Override
    public List<ActiveUserSessionEntity> getActiveSessionEntities(String userId, Date startDate, Date endDate)
    {
        return getActiveSessionEntities(
                                        userId, 
                                        Utils.formatDate(startDate),
                                        Utils.formatDate(endDate));
    }

    @Override
    public ActiveUserSessionEntity getActiveSessionEntity(String userId, String date)
    {
        // Direct key load on the active table, not merged with conflicted records; null when
        // absent.
        return mapper.load(ActiveUserSessionEntity.class,userId, date);
    }

    @Override
    public ActiveUserSessionEntity getActiveSessionEntity(String userId, Date date)
    {
        return getActiveSessionEntity(userId, Utils.formatDate(date));
    }

    @Override
    public Set<String> getActive(String userId)
    {
        return getIds(getActiveSessionEntities(userId));
    }

    @Override
    public Set<String> getActive(String userId, String startDate)
    {
        return getIds(getActiveSessionEntities(userId, startDate));
    }

    @Override
    public Set<String> getActive(String userId, Date startDate)
    {
        return getActive(userId, Utils.formatDate(startDate));
    }

    @Override
    public Set<String> getActive(String userId, String startDate, String endDate)
    {
        return getIds(getActiveSessionEntities(userId, startDate, endDate));
    }

    @Override
    public Set<String> getActive(String userId, Date startDate, Date endDate)
    {
        return getActive(userId, Utils.formatDate(startDate), Utils.formatDate(endDate));
    }
    
    @Override
    public Set<String> getActiveByEmail(String email)
    {
        // Same email-to-user-id step as getByEmail, then the active lookup; an unknown email gives
        // an immutable empty set.
        LoginRecord login = mapper.load(LoginRecord.class, email);
        if(login != null)
        {
            return getActive(login.getId());
        }
        return Collections.emptySet();
    }
    
    @Override
    public Set<String> getActiveByEmail(String email, String startDate)
    {
        LoginRecord login = mapper.load(LoginRecord.class, email);
        if(login != null)
        {
            return getActive(login.getId(), startDate);
        }
        return Collections.emptySet();
    }
    
    @Override
    public Set<String> getActiveByEmail(String email, Date startDate)
    {
        LoginRecord login = mapper.load(LoginRecord.class, email);
        if(login != null)
        {
            return getActive(login.getId(), startDate);
        }
        return Collections.emptySet();
    }
    
    @Override
    public Set<String> getActiveByEmail(String email, String startDate, String endDate)
    {
        LoginRecord login = mapper.load(LoginRecord.class, email);
        if(login != null)
        {
            return getActive(login.getId(), startDate, endDate);
        }
        return Collections.emptySet();
    }

    @Override
    public Set<String> getActiveByEmail(String email, Date startDate, Date endDate)
    {
        LoginRecord login = mapper.load(LoginRecord.class, email);
        if(login != null)
        {
            return getActive(login.getId(), startDate, endDate);
        }
        return Collections.emptySet();
    }

    @Override
    public void addActive(ActiveUserSessionEntity session)
    {
        // Writes the active row with CLOBBER first, then an active conflicted record from the same
        // id, date and session.
        addAbstract(session);
        conflictedDao.saveActive(session.getId(), session.getDate(), session.getSession());
    }
    
    private ActiveUserSessionEntity createActiveSessionEntity(String id, String date, String recId)
    {
        ActiveUserSessionEntity entity = new ActiveUserSessionEntity();
        entity.setId(id);
        entity.setSession(recId);
        entity.setDate(date);
        return entity;
    };
    
    private ActiveUserSessionEntity createActiveSessionEntity(String id, Date date, String recId)
    {
        return createActiveSessionEntity(id, Utils.formatDate(date), recId);
    }


    @Override
    public void deleteActive(ActiveUserSessionEntity session)
    {
        // The active row is removed only if its stored session id matches; the active conflicted
        // delete is made either way.
        deleteAbstract(session, ActiveUserSessionEntity.class);
        conflictedDao.deleteActive(session.getId(), session.getDate(), session.getSession());
    }

    @Override
    public void deleteActive(String id, String date, String recId)
    {
        deleteActive(createActiveSessionEntity(id, date, recId));
    }

    @Override
    public void deleteActive(String id, Date date, String recId)
    {
        deleteActive(createActiveSessionEntity(id, date, recId));
    }

    @Override
    public void copyAllToActive(String userId)
    {
        // Copies the merged list, so sessions held only in the conflicted store are copied to
        // active too.
        List<UserSessionEntity> sessions = getSessionEntities(userId);
        copyToActive(sessions);
    }

    @Override
    public void copyToActive(UserSessionEntity session)
    {
        if(session != null)
        {
            ActiveUserSessionEntity active = session.toActiveUserSessionEntity();
            // addActive writes both the active row and an active conflicted record built from the
            // id, date and session.
            addActive(active);
            // If a conflicted record exists for this id, date and session, its converted active
            // form is also saved, in addition to the one addActive wrote.
            UserConflictedSessionEntity conflicted = conflictedDao.get(session.getId(), session.getDate(), session.getSession());
            
            if(conflicted != null)
            {
                conflictedDao.saveActive(conflicted.toActiveUserConflictedSessionsEntity());
            }
        }
        
    }

    @Override
    public void copyToActive(String userId, String date, String recId)
    {
        // The entity carries only the three given values; nothing is read from the session table
        // before the copy.
        UserSessionEntity session = createSessionEntity(userId, date, recId);
        copyToActive(session);
        
    }

    @Override
    public void copyToActive(String userId, Date date, String recId)
    {
        copyToActive(userId, Utils.formatDate(date), recId);        
    }

    @Override
    public void copyToActive(List<UserSessionEntity> sessions)
    {
        // Sessions are copied one at a time, so an exception part way leaves the earlier copies in
        // place.
        for(UserSessionEntity session : sessions)
        {
            copyToActive(session);
        }
    }

}
