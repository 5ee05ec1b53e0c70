/*
 * Unchecked exception whose constructors pass any message and cause straight to RuntimeException,
 * so methods that throw it need not declare it.
 */
package com.ixratec.ddbmanager.exceptions;

public class DynamoManagerRuntimeException extends RuntimeException{
	/**
	 * Fixed identifier checked when a serialized instance is read back.
	 */
	private static final long serialVersionUID = 5745176880568820814L;

	public DynamoManagerRuntimeException(){
		super();
	}
	public DynamoManagerRuntimeException(String message){
		super(message);
	}
	
	public DynamoManagerRuntimeException(Throwable cause){
		super(cause);
	}
	
	public DynamoManagerRuntimeException(String message, Throwable cause){
		super(message,cause);
	}

}
