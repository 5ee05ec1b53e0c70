/*
 * Session record for a session shared by another user. The two-argument constructor copies the
 * source session's properties by reflection, sets the shared flag, and stores the token's sender,
 * date and comment.
 */
package com.ixratec.s3manager;

import com.ixratec.ddbmanager.entities.SessionEntity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.lang.StringUtils;

public class SharedSession extends SessionEntity{
	
	private String sender;
	private String expirationDate;
	
	public SharedSession(){
		
	}
	
	/**
	 * Each public no-argument get* method of the source's runtime class, except getClass, needs a
	 * public set* on this class taking the getter's exact return type. For example, getFoo
	 * returning X needs setFoo(X); otherwise NoSuchMethodException is thrown.
	 */
	public SharedSession(SharedItem shared, SessionEntity session) 
			throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException{
		Class<? extends SessionEntity> sessClass = session.getClass();
		Class<? extends SharedSession> sharedClass = getClass();
		Method[] methods = sessClass.getMethods();
		// copies every getter value of the source session through the matching setter
		for (Method method : methods){
			String mname = method.getName();
			if ( StringUtils.startsWith(mname, "get") && !"getClass".equals(mname)){
				String setter = StringUtils.replaceOnce(mname, "get", "set");
				Method setterMethod = sharedClass.getMethod(setter, method.getReturnType());
				setterMethod.invoke(this, method.invoke(session));
			}
		}
		// Set after the copy loop so that values copied from the source cannot overwrite the
		// shared fields.
		setShared(true);
		sender = shared.getSender();
		expirationDate = shared.getDate();
		setSharedComment(shared.getComment());
	}
	
	public String getSender() {
		return sender;
	}
	public void setSender(String sender) {
		this.sender = sender;
	}
	public String getExpirationDate() {
		return expirationDate;
	}
	public void setExpirationDate(String expirationDate) {
		this.expirationDate = expirationDate;
	}
	
	
	
}
