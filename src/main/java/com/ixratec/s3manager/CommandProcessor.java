/*
 * Runs a persistent queue of outgoing API commands on a background thread. The queue methods
 * serialize their parameters to JSON and store them with a command name and date through
 * CommandQueue. startProcessing then launches a worker that calls processNext repeatedly.
 * processNext peeks at the head, dispatches on the name to a handler that parses the JSON and
 * calls IxratecAPI or SecurityKeyClient, and removes the head only on success. The class also
 * reads and writes cached keys in a local database.
 */
package com.ixratec.s3manager;

import com.ixratec.s3manager.misc.CommandQueue;
import com.ixratec.s3manager.rest.IxratecAPI;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandProcessor	{

	private static final Logger logger = LoggerFactory.getLogger(CommandProcessor.class);
	/**
	 * Volatile because the worker thread clears this flag outside the lock while callers read it
	 * inside startProcessing.
	 */
	private static volatile boolean processing = false;
	public static final String SIGN_KEYS_COMMAND = "signKeysRequest";

	/**
	 * Synchronized so that two callers cannot both see processing as false and start two workers.
	 * The flag is set before the thread starts, so a call that follows at once skips.
	 */
	public synchronized static void startProcessing() {
		if (!processing && CommandQueue.count() > 0) {
			Thread processor = new Thread() {
				@Override
				public void run()	{
					while ( CommandProcessor.processNext() > 0 );
					processing = false;
				}
			};
			logger.debug("Start processing queue");
			processing = true;
			processor.start();
		}
		else
			logger.debug("Request queue is empty or processing in progress, skip");
	}

	/**
	 * Returns 0 on an empty queue, 1 when the head succeeded and was removed, and -1 otherwise. A
	 * handler failure and a name that matches no branch both return -1, and in both cases the
	 * command stays at the head.
	 */
	public static int processNext() {		
		if(CommandQueue.count() == 0)
			return 0;
		// Peek rather than poll, so the command is not lost if its handler fails.
		Operation oper = CommandQueue.peek();
		String commandName = oper.getCommandName();
		boolean result = false;
		String json = oper.getCommand();
		
		logger.debug("Launch processing {}, {}", commandName, IxratecAPI.ApiMethod.ADD_USER.getPath());		
		if (IxratecAPI.ApiMethod.ADD_USER.getPath().equals(commandName))	{
			result = handleAddUser(json);
		}
		else if (IxratecAPI.ApiMethod.DELETE_USER.getPath().equals(commandName))	{
			// Delete-user commands count as done without any call, so they simply leave the queue;
			// get-user at 205 is handled the same way.
			result = true;
		}
		else if (IxratecAPI.ApiMethod.UPDATE_USER.getPath().equals(commandName))	{
			result = handleUpdateUser(json);
		}
		else if (IxratecAPI.ApiMethod.SEND_EMAIL.getPath().equals(commandName))	{
			result =handleSendEmail(json);
		}
		else if (IxratecAPI.ApiMethod.GET_USER.getPath().equals(commandName))	{
			result = true;
		}
		else if (SIGN_KEYS_COMMAND.equals(commandName))	{
			result = handleSignKeys(json);
		}
		
		// the command leaves the queue only after it succeeded
		if (result == true)
			CommandQueue.poll();
		
		return result == true ? 1 : -1;
	}

	
	@SuppressWarnings("unchecked")
	private static Map<String, String> parseParameters (String json)	{
		ObjectMapper mapper = new ObjectMapper();
		Map<String, String> parameters = null;
		
		if (json == null || json.equals("{}"))
			return parameters;

		try {
			parameters = mapper.readValue(json, Map.class);
		} catch(Exception e) {
			logger.error("Error on parsing json command paramenters", e);
		}
		return parameters;
	}
	
	private static boolean handleAddUser (String commandJson) {
		boolean result = false;
		Map<String, String> parameters = parseParameters(commandJson);
		if (parameters != null)	{
			String userId = parameters.get("userId");
			String salt = parameters.get("userSalt");
			String userEmail = parameters.get("userEmail");
			try {
				// Any exception from the API call is logged and leaves result false, so the
				// command stays queued.
				result = IxratecAPI.addUser(userId, salt, userEmail);
			} catch(Exception e) {
				logger.warn("Add user command had no success", e);
			}
		}
		logger.debug(result ? "Add user command finished successfully" : "Add user command had no success");
		return result;
	}
	
	private static boolean handleUpdateUser (String commandJson) {
		boolean result = false;
		Map<String, String> parameters = parseParameters(commandJson);
		if (parameters != null)	{
			String userId = parameters.get("userId");
			String salt = parameters.get("userSalt");
			String userEmail = parameters.get("userEmail");
			try {
				result = IxratecAPI.updateUser(userId, salt, userEmail);
			} catch(Exception e) {
				logger.warn("Update user command had no success", e);
			}
		}
		logger.debug(result ? "Update user command finished successfully" : "Update user command had no success");
		return result;
	}
	
	private static boolean handleSendEmail (String commandJson) {
		boolean result = false;
		Map<String, String> parameters = parseParameters(commandJson);
		if (parameters != null)	{
			String subject = parameters.get("emailSubject");
			String text = parameters.get("emailText");
			String to = parameters.get("emailReceiver");
			try {
				result = IxratecAPI.sendEmail(to, subject, text);
			} catch(Exception e) {
				logger.warn("Send email command had no success", e);
			}
		}
		logger.debug(result ? "Send email command finished successfully" : "Send email command had no success");
		return result;
	}

	private static boolean handleSignKeys (String commandJson) {
		boolean result = false;
		Map<String, String> parameters = parseParameters(commandJson);
		if (parameters != null)	{
			String userId = parameters.get("userId");
			try {
				// Success here only means that no exception was thrown, since nothing is returned
				// to check.
				SecurityKeyClient.signSecurityKey(userId);
				result = true;
			} catch(Exception e) {
				logger.warn("Sign keys request had no success ", e);
			}
		}
		logger.debug(result ? "Sign keys request finished successfully" : "Sign keys request had no success");
		return result;
	}

	/**
	 * The map keys must match those that handleSendEmail reads back; the other queue methods pair
	 * with their handlers the same way.
	 */
	public static void queueEmail(String to, String subject, String text) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("emailReceiver", to);
		parameters.put("emailSubject", subject);
		parameters.put("emailText", text);
		enqueue(IxratecAPI.ApiMethod.SEND_EMAIL.getPath(), parameters);
	}
	
	public static void queueAddUser(String userId, String userSalt, String userEmail) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("userId", userId);
		parameters.put("userSalt", userSalt);
		parameters.put("userEmail", userEmail);
		enqueue(IxratecAPI.ApiMethod.ADD_USER.getPath(), parameters);
	}
	
	public static void queueSignKeys(String userId) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("userId", userId);
		enqueue(SIGN_KEYS_COMMAND, parameters);
	}
	
	public static void queueUpdateUser(String userId, String salt, String userEmail) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("userId", userId);
		parameters.put("userSalt", salt);
		parameters.put("userEmail", userEmail);
		enqueue(IxratecAPI.ApiMethod.UPDATE_USER.getPath(), parameters);
	}
	
	/**
	 * A null or empty map is stored as "{}". This method only adds the command, and nothing runs
	 * until startProcessing is called.
	 */
	public static void enqueue (String commandName, Map<String, String> parameters) {
		String json = null;
		if (parameters != null && parameters.size() > 0) {
			ObjectMapper mapper = new ObjectMapper();
			try {
				json = mapper.writeValueAsString(parameters);
			} catch (Exception e) {
				logger.warn("Can not create json formatted parameters for {} command not added to queue", commandName, e);
			}
		} else {
			json = "{}";
		}
		Operation oper = new Operation();
		oper.setCommandName(commandName);
		oper.setCommand(json);
		oper.setDate(new Date());
		CommandQueue.enqueue(oper);
	}	
	
	/**
	 * Opens a new helper on the configured cache path for each call and closes it in finally.
	 * Returns null when no row has this id or when an SQLException is thrown.
	 */
	public static KeysCache loadCachedKeys(String userId) {
		DatabaseHelper helper = null;
		KeysCache result = null;
		try {
			helper = new DatabaseHelper(AppConfig.getConfigCachePath());
			Dao<KeysCache, String> dao = helper.getKeysCacheDao();
			result = dao.queryForId(userId);
		} catch (SQLException e) {
			logger.error("Error on requesting cached keys", e);
		} finally {
			if (helper != null) helper.closeConnection();
		}
		return result;
	}
	
	public static void saveCachedKeys(KeysCache keys) {
		DatabaseHelper helper = null;
		try {
			helper = new DatabaseHelper(AppConfig.getConfigCachePath());
			Dao<KeysCache, String> dao = helper.getKeysCacheDao();
			// Inserts the row, or replaces the existing row that has the same id.
			dao.createOrUpdate(keys);
		} catch (SQLException e) {
			logger.error("Error on saving keys to cache", e);
		} finally {
			if (helper != null) helper.closeConnection();
		}
	}	
	
}
