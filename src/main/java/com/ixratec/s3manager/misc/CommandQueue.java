/*
 * Keeps a queue of Operation records in an ORMLite-backed database at the configured cache path.
 * Each static method opens its own DatabaseHelper, works through the Operation DAO and closes the
 * connection in finally. All the methods are synchronized on the class, so calls run one at a time
 * within the process. poll reads and removes the first row the DAO iterator yields, peek only
 * reads it, and delete removes a given record. Only enqueue reports SQL failures, as a
 * CodedRuntimeException; the others print the trace and fall back to null, 0 or no effect.
 */
package com.ixratec.s3manager.misc;

import com.ixratec.s3manager.AppConfig;
import com.ixratec.s3manager.CodedRuntimeException;
import com.ixratec.s3manager.DatabaseHelper;
import com.ixratec.s3manager.ErrorCode;
import com.ixratec.s3manager.Operation;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public class CommandQueue {
	
	public static synchronized Operation poll(){
		DatabaseHelper queueFile = null;
		Operation oper = null;
		try {
			queueFile = new DatabaseHelper(AppConfig.getConfigCachePath());
			Dao<Operation, Integer> dao=queueFile.getOperationsDao();
			 CloseableIterator<Operation> iterator = dao.iterator();
			 if (iterator.hasNext()) {
				 oper = iterator.next();
				 // Deleting the row right after reading it makes poll a take rather than a look;
				 // an empty table returns null.
				 dao.delete(oper);
			 }
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			queueFile.closeConnection();
		}
		return oper;
	}

	public static synchronized void enqueue(Operation operation){
		DatabaseHelper queueFile = null;
		try {
			queueFile = new DatabaseHelper(AppConfig.getConfigCachePath());
			Dao<Operation, Integer> dao=queueFile.getOperationsDao();
			dao.create(operation);
		} catch (SQLException e) {
			throw new CodedRuntimeException("Error on adding operation to queue", ErrorCode.SQLITE_ERROR, e);
		} finally {
			if (queueFile != null) queueFile.closeConnection();
		}
	}

	public static synchronized Operation peek(){
		DatabaseHelper queueFile = null;
		try {
			queueFile = new DatabaseHelper(AppConfig.getConfigCachePath());
			Dao<Operation, Integer> dao=queueFile.getOperationsDao();
			 CloseableIterator<Operation> iterator = dao.iterator();
			 if (!iterator.hasNext()) 
				 return null;
			 else
				 return iterator.next();
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		} finally {
			queueFile.closeConnection();
		}
	}

	public static synchronized void delete(Operation operation){
		DatabaseHelper queueFile = null;
		try {
			queueFile = new DatabaseHelper(AppConfig.getConfigCachePath());
			Dao<Operation, Integer> dao=queueFile.getOperationsDao();
			dao.delete(operation);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			queueFile.closeConnection();
		}
	}

	public static synchronized int count(){
		DatabaseHelper queueFile = null;
		try {
			queueFile = new DatabaseHelper(AppConfig.getConfigCachePath());
			Dao<Operation, Integer> dao=queueFile.getOperationsDao();
			// countOf returns a long, which is narrowed to int here.
			return ((int)dao.countOf());
		} catch (SQLException e) {
			e.printStackTrace();
			return 0;
		} finally {
			queueFile.closeConnection();
		}
	}
	
	public static synchronized void clear() {
		DatabaseHelper queueFile = null;
		try {
			queueFile = new DatabaseHelper(AppConfig.getConfigCachePath());
			// Drops the whole Operation table rather than deleting its rows one by one.
			queueFile.dropTable(Operation.class);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			queueFile.closeConnection();
		}
	}
}
