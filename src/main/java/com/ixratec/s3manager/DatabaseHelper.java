/*
 * Opens one ORMLite JDBC connection to an SQLite file and hands out DAOs for the entity classes,
 * creating each table on first use. Getters that take a file path call openConnection, which
 * builds a new connection source only when none is open. They rebuild their cached DAO when a
 * source was opened or when none is cached. The no-argument getters reuse whatever connection is
 * current. Only Person's table is also migrated by adding missing columns.
 */
package com.ixratec.s3manager;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.TableUtils;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseHelper {

	/**
	 * Prepended to the file path to form the JDBC URL; for example, "data/app.db" becomes
	 * "jdbc:sqlite:data/app.db".
	 */
	private static final String SQLITE_URL_PREFIX = "jdbc:sqlite:";
	private Dao<SessionEntity, String> sessionsDao;
	private Dao<SharedEntity, Integer> sharedDao;
	private Dao<PathEntity, Integer> pathesDao;
	private Dao<LocalDoctor, String> doctorsDao;
	private Dao<Person, String> personDao;
	private Dao<RecordInfo, String> recordInfoDao;
	/**
	 * Maps the same Person entity and table as personDao, but its getter does not run the column
	 * migration.
	 */
	private Dao<Person, String> doctorInfoDao;
	private Dao<UserLog, String> userLogDao;
	private Dao<RecordsCounter, String> recordsCounterDao;
	private Dao<LicenseStatus, String> licenseStatusDao;
	private Dao<Activation, Integer> activationDao;
	private Dao<Operation, Integer> operationsDao;
	private Dao<KeysCache, String> keysCacheDao;
	
	/**
	 * Shared by every DAO. It is null until openConnection runs and is replaced by a new source
	 * whenever the old one is closed.
	 */
	private JdbcConnectionSource connectionSource ;
	
	private final static Logger logger = LoggerFactory.getLogger(DatabaseHelper.class);
	
	public DatabaseHelper(String dbFilePath) throws SQLException{
		openConnection(dbFilePath);
	}
	
	/**
	 * Leaves connectionSource null, so a path-taking getter must run before any no-argument
	 * getter, clearTable or dropTable.
	 */
	public DatabaseHelper() {
	}
	
	/**
	 * The true flag tells ORMLite to ignore errors, so dropping a table that does not exist does
	 * not throw.
	 */
	public <T> void dropTable(Class<T> clazz) throws SQLException{
		TableUtils.dropTable(connectionSource, clazz, true);
	}
	
	/**
	 * The table check runs only when this call opened the connection. If another call opened it,
	 * the sessionsDao that openConnection cached is returned without checking the table.
	 */
	public Dao<SessionEntity, String> getSessionsDao(String dbFilePath) throws SQLException {
		if(openConnection(dbFilePath)) {
			sessionsDao = DaoManager.createDao(connectionSource, SessionEntity.class);
			if (!sessionsDao.isTableExists()) {
				logger.debug("No table sessions in DB, creating new one");
				TableUtils.createTable(connectionSource, SessionEntity.class);
			}
		}
		return sessionsDao;
	}
	
	private boolean openConnection(String dbFilePath) throws SQLException{
		// Computed before opening, so it reports whether this call created the source. With none
		// open, "a.db" yields true; a later call with "b.db" while the source is open yields
		// false, and that path is ignored.
		boolean res = connectionSource == null || !connectionSource.isOpen();
		if(res) {
			logger.debug("Database initialization: {}", dbFilePath);
			String dbURL =  SQLITE_URL_PREFIX + dbFilePath; 
			connectionSource = new JdbcConnectionSource(dbURL);
			sessionsDao = DaoManager.createDao(connectionSource, SessionEntity.class);
		}
		return res;
	}
	
	public Dao<LocalDoctor, String> getDoctorsDao() throws SQLException {
		// Never opens a connection itself. It only rebuilds the DAO against the current source
		// when none is cached or the source is null or closed.
		if (doctorsDao == null || connectionSource ==null || !connectionSource.isOpen()) {
			doctorsDao = DaoManager.createDao(connectionSource, LocalDoctor.class);
			if (!doctorsDao.isTableExists()) {
				logger.debug("No table doctors in DB, creating new one");
				TableUtils.createTable(connectionSource, LocalDoctor.class);
			}			
		}		
		return doctorsDao;
	}
	
	public Dao<Person, String> getPersonDao(String dbFilePath) throws SQLException {
		// Rebuilds when a new connection was just opened, because the old DAO was built on the
		// previous source, or when nothing is cached yet.
		if(openConnection(dbFilePath) || personDao == null) {
			personDao = DaoManager.createDao(connectionSource, Person.class);
			if (!personDao.isTableExists()) {
				logger.debug("No table doctor in DB, creating new one");
				TableUtils.createTable(connectionSource, Person.class);
			}
			// Brings an existing table up to date with the persisted fields of Person. It runs on
			// every rebuild, not only after createTable.
			addMissingColumns(personDao, Person.class);
		}
		return personDao;
	}
	
	private void addMissingColumns(Dao<?,?> dao, Class<?> clazz) throws SQLException {
		Field[] fields = clazz.getDeclaredFields();
		Set<String> fieldNames = new HashSet<String>();
		for (Field field : fields){
			DatabaseField fieldAn = field.getAnnotation(DatabaseField.class);	
			if(fieldAn!=null) {
				// persisted - means the field is expected to be on the table. 
				// Fields like childObject, which are just present to make ORMLite operate correctly shouldn't be counted.
				if (fieldAn.persisted()) {
					// Expected column names go into a set, so duplicates collapse; names already
					// present on the table are removed below.
					fieldNames.add(fieldAn.columnName());					
				}
			}
		}
		DatabaseTable tableAn = clazz.getAnnotation(DatabaseTable.class);
		String tableName = tableAn.tableName();
		// SQLite's table_info returns one row per existing column, with the name at index 1. For
		// example, expected {id, name, phone} minus existing {id, name} leaves phone to add.
		GenericRawResults<String[]> result = dao.queryRaw("PRAGMA table_info(" + tableName + ")");
		for (String[] strings : result) {
			if (strings.length > 1) {
				String fieldName = strings[1];
				fieldNames.remove(fieldName);
			}
		}
		for (String newField : fieldNames) {
			// Columns are added without a declared type, which SQLite's dynamic typing allows;
			// existing rows get NULL in the new column.
			dao.executeRaw("ALTER TABLE " + tableName + " ADD COLUMN " + newField);
		}
	}
	
	public Dao<Person, String> getDoctorInfoDao(String dbFilePath) throws SQLException{
		if(openConnection(dbFilePath) || doctorInfoDao == null) {
			doctorInfoDao = DaoManager.createDao(connectionSource, Person.class);
			if (!doctorInfoDao.isTableExists()) {
				logger.debug("No table doctor in DB, creating new one");
				TableUtils.createTable(connectionSource, Person.class);			
			}
		}
		return doctorInfoDao;
	}	
	
	public Dao<SharedEntity, Integer> getSharedDao(String dbFilePath) throws SQLException {
		if(openConnection(dbFilePath) || sharedDao == null) {
			sharedDao = DaoManager.createDao(connectionSource, SharedEntity.class);
			if (!sharedDao.isTableExists()) {
				logger.debug("No table shared in DB, creating new one");
				TableUtils.createTable(connectionSource, SharedEntity.class);
			}
		}
		return sharedDao;
	}
	
	public Dao<PathEntity, Integer> getPathesDao() throws SQLException {
		// The database file comes from AppConfig.getCacheFile() instead of a parameter.
		if (openConnection(AppConfig.getCacheFile()) || pathesDao == null) {			
			pathesDao = DaoManager.createDao(connectionSource, PathEntity.class);
			if (!pathesDao.isTableExists()) {
				logger.debug("No table pathes in DB, creating new one");
				TableUtils.createTable(connectionSource, PathEntity.class);			
			}
		}
		return pathesDao;
	}

	public Dao<RecordInfo, String> getRecordInfoDao(String dbFilePath) throws SQLException {
		if (openConnection(dbFilePath) || recordInfoDao == null) {
			recordInfoDao = DaoManager.createDao(connectionSource, RecordInfo.class);
			if (!recordInfoDao.isTableExists()) {
				logger.debug("No table RecordInfo in DB, creating new one");
				TableUtils.createTable(connectionSource, RecordInfo.class);			
			}
		}
		return recordInfoDao;
	}	
	
	/**
	 * Same pattern as getDoctorsDao: it needs an already opened connection, as do the other
	 * no-argument getters below.
	 */
	public Dao<UserLog, String> getUserLogDao() throws SQLException {
		if (userLogDao == null || connectionSource ==null || !connectionSource.isOpen()) {
			userLogDao = DaoManager.createDao(connectionSource, UserLog.class);
			if (!userLogDao.isTableExists()) {
				logger.debug("No table user_log in DB, creating new one");
				TableUtils.createTable(connectionSource, UserLog.class);
			}			
		}		
		return userLogDao;
	}
	
	public Dao<RecordsCounter, String> getRecordsCounterDao() throws SQLException {
		if (recordsCounterDao == null || connectionSource ==null || !connectionSource.isOpen()) {
			recordsCounterDao = DaoManager.createDao(connectionSource, RecordsCounter.class);
			if (!recordsCounterDao.isTableExists()) {
				logger.debug("No table records_counter in DB, creating new one");
				TableUtils.createTable(connectionSource, RecordsCounter.class);
			}			
		}		
		return recordsCounterDao;
	}
	
	public Dao<LicenseStatus, String> getLicenseStatusDao() throws SQLException {
		if (licenseStatusDao == null || connectionSource ==null || !connectionSource.isOpen()) {
			licenseStatusDao = DaoManager.createDao(connectionSource, LicenseStatus.class);
			if (!licenseStatusDao.isTableExists()) {
				logger.debug("No table license_status in DB, creating new one");
				TableUtils.createTable(connectionSource, LicenseStatus.class);
			}			
		}		
		return licenseStatusDao;
	}
	
	public Dao<Activation, Integer> getActivationDao() throws SQLException {
		if (activationDao == null || connectionSource ==null || !connectionSource.isOpen()) {
			activationDao = DaoManager.createDao(connectionSource, Activation.class);
			if (!activationDao.isTableExists()) {
				logger.debug("No table activation in DB, creating new one");
				TableUtils.createTable(connectionSource, Activation.class);
			}			
		}		
		return activationDao;
	}
	
	public Dao<Operation, Integer> getOperationsDao() throws SQLException {
		if (operationsDao == null || connectionSource ==null || !connectionSource.isOpen()) {
			operationsDao = DaoManager.createDao(connectionSource, Operation.class);
			if (!operationsDao.isTableExists()) {
				logger.debug("No table operations in DB, creating new one");
				TableUtils.createTable(connectionSource, Operation.class);
			}			
		}		
		return operationsDao;
	}
	
	public Dao<KeysCache, String> getKeysCacheDao() throws SQLException {
		if (keysCacheDao == null || connectionSource ==null || !connectionSource.isOpen()) {
			keysCacheDao = DaoManager.createDao(connectionSource, KeysCache.class);
			if (!keysCacheDao.isTableExists()) {
				logger.debug("No table keys_cache in DB, creating new one");
				TableUtils.createTable(connectionSource, KeysCache.class);
			}			
		}		
		return keysCacheDao;
	}

	/**
	 * Deletes all rows but keeps the table, using the current connection.
	 */
	public void clearTable(Class<?> tableClass) throws SQLException {
		TableUtils.clearTable(connectionSource, tableClass );
	}
	
	/**
	 * Errors while closing are logged, not thrown. Afterwards isOpen is false, so the next
	 * path-taking getter opens a new source; the no-argument getters do not reopen it.
	 */
	public void closeConnection() {
		logger.debug("Close database connection");
		try {
			if(connectionSource!=null) {
				connectionSource.close();
			}
		} catch (SQLException e) {
			logger.error("Error on closing database connection", e);
		}	
	}
}
