/*
 * Maps one row of the keys_cache table through ORMLite, holding a user's access key, secret key,
 * session token, two bucket names and an expiry time. The user id is the primary key, so each user
 * has at most one cached row, and saving again for the same id targets that row. The class adds no
 * logic: every method stores or returns one field unchanged.
 */
package com.ixratec.s3manager;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "keys_cache")
public class KeysCache {
    @DatabaseField(columnName = "user_id", id = true)
    private String userId;
    @DatabaseField(columnName = "access_key")
    private String accessKey;
    @DatabaseField(columnName = "secret_key")
    private String secretKey;
    @DatabaseField(columnName = "session_token")
    private String sessionToken;
    @DatabaseField(columnName = "bucket")
    private String bucket;
    @DatabaseField(columnName = "keys_bucket")
    private String keysBucket;
    /**
     * Stored as text in the yyyy_MM_dd_HH_mm_ss pattern, so whole seconds survive a write and read
     * back while milliseconds are dropped.
     */
    @DatabaseField(columnName = "expires", dataType = DataType.DATE_STRING, format = "yyyy_MM_dd_HH_mm_ss")
    private Date expires;
    
    
    /**
     * ORMLite needs this no-argument constructor to build objects when it reads rows, so it must
     * stay even though it does nothing.
     */
    public KeysCache() {
    }
    
     
    public String getUserId() {
        return userId;
    }
     
    public void setUserId(String userId) {
        this.userId = userId;
    }
     
    public String getAccessKey() {
        return accessKey;
    }
     
    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }
     
    public String getSecretKey() {
        return secretKey;
    }
     
    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }
     
    public String getSessionToken() {
        return sessionToken;
    }
     
    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }
     
    public Date getExpires() {
        return expires;
    }
     
    public void setExpires(Date expires) {
        this.expires = expires;
    }


     
    public String getBucket() {
        return bucket;
    }


     
    public void setBucket(String bucket) {
        this.bucket = bucket;
    }


     
    public String getKeysBucket() {
        return keysBucket;
    }


     
    public void setKeysBucket(String keysBucket) {
        this.keysBucket = keysBucket;
    }
}
