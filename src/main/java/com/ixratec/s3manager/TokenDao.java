/*
 * Declares storage for SharedItem tokens per user, addressed by a token key or a token Date. It
 * offers two list forms per user, a list by sender, and removal by entity, key or Date.
 */
package com.ixratec.s3manager;

import java.util.Date;
import java.util.List;

public interface TokenDao {

	List<SharedItem> findTokens(String userId);
	
	List<SharedItem> listTokens(String userId);
	
	SharedItem findToken(String userId, String tokenKey);
	
	SharedItem findTokenByDate(String userId, Date tokenDate);
	
	List<SharedItem> findTokensBySender(String userId);

	void saveToken(SharedItem token);

	void deleteToken(SharedItem token);

	void removeToken(String userId, String tokenKey);
	
	void removeTokenByDate(String userId, Date tokenDate);

}
