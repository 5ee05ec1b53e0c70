/*
 * Serves RemoteFileService by handing object transfers to an AmazonS3Manager client and record
 * lookups to DAOs from AppConfig's storage factory. The constructor builds the credentials that
 * the client uses. If no storage factory exists yet, it also passes them to AppConfig. Session
 * listings merge owned sessions with sessions shared through tokens, then sort them by date.
 * License signing writes a temporary license file and signs it into the target directory.
 */
package com.ixratec.s3manager;

import com.ixratec.ddbmanager.entities.DoctorEntity;
import com.ixratec.ddbmanager.entities.SessionEntity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Поставщик удаленного доступа к хранилищу S3 для ядра платформы.
 *
 */
public class S3ManagerImpl implements RemoteFileService {

    private S3Manager client;
    private Credentials credentials;
    private ProgressMonitor progressMonitor;
    private DoctorEntityDao doctorEntityDao;
    private static final Logger log = LoggerFactory.getLogger(S3ManagerImpl.class);
    
    /**
     * The DAO is fetched once and cached. If the storage factory is missing, the credentials are
     * handed to AppConfig before the factory is asked for the DAO.
     */
    private DoctorEntityDao getDoctorEntityDao(){
        if (doctorEntityDao == null){
            if (AppConfig.getStorageFactory() == null){
                AppConfig.setCredentials(credentials);
            }
            doctorEntityDao = AppConfig.getStorageFactory().getDoctorEntityDao();
        }
        return doctorEntityDao;
    }

    public S3ManagerImpl(String keyPath, String password) {
        try {
            // When encrypted-file credentials fail with CodedRuntimeException, the manager falls
            // back to PlainFileCredentials, so construction does not fail on that error.
            credentials = new EncryptedFileCredentials(keyPath, password);
        } catch (CodedRuntimeException e) {
            credentials = new PlainFileCredentials();
        }
        client = new AmazonS3Manager(credentials);
        progressMonitor = client.getProgressMonitor();
        if (AppConfig.getStorageFactory() == null){
            AppConfig.setCredentials(credentials);
        }
    }

    @Override
    public void setTransferListener(DownloadTransfer session) {
        // The session's prefix array must hold at least one element, because element 0 is read
        // just for this log line.
        log.info("Starting prefix download, prefix: {}, destination: {}", session.getPrefix()[0], session.getDownloadFolder());
        String bucket = session.getBucket();
        // A session without a bucket gets the credentials' default bucket, written back onto the
        // session before the download.
        if (bucket == null) {
            bucket = credentials.getBucket();
            session.setBucket(bucket);
        }
        // Both monitor counters are bumped once per call, before the download starts.
        progressMonitor.incrementCompletedFiles();
        progressMonitor.incrementSkippedFiles();
        try {
            SessionDownloader.downloadSession(client, session);
        } catch (IOException e) {
            // IOException is rethrown unchecked, so callers see CodedRuntimeException.
            throw new CodedRuntimeException("Prefix download failed", e);
        }
    }
    
    @Override
    public String getMetadata(String bucket, String prefix, String marker) {
        // Null arguments become the default bucket and empty strings, so the client never receives
        // null for these three.
        bucket = (bucket == null) ? credentials.getBucket() : bucket;
        prefix = (prefix == null) ? "" : prefix;
        marker =  ((marker == null) ? "" : marker);
        return client.getObjectUrl(bucket, prefix, marker);
    }
    
    @Override
    public void setMetadata(String bucket, String objectName, String destination) {
        if ( bucket == null) bucket = credentials.getBucket();
        // The object key is appended to the destination folder: "/tmp/out" with "a/b.dat"
        // downloads to "/tmp/out/a/b.dat".
        destination = FilenameUtils.concat(destination, objectName);
        client.downloadFileToPath(bucket, objectName, destination);
    }

    @Override
    public ProgressMonitor getCache() {
        return progressMonitor;
    }

    @Override
    public DoctorEntity getBucket(String login) {
        return getDoctorEntityDao().findDoctorByLoginWithSessionsPatients(login);
    }

    @Override
    public DoctorEntity getBucketInfo(String login) {
        return getDoctorEntityDao().findDoctorByLogin(login);
    }

    @Override
    public DoctorEntity getBucketSummary(String id) {
        return getDoctorEntityDao().findDoctor(id);
    }
    
    @Override
    public S3Manager getCredentials() {
        return client;
    }
    
    @Override
    public void deleteFile(String login){
        // A new DoctorRebuilder is built on each call; this one rebuilds by login, while
        // createFolder rebuilds by id.
        Rebuildable rebuilder = new DoctorRebuilder(client);
        rebuilder.rebuildDoctorByLogin(login);
    }
    
    @Override
    public void createFolder(String id){
        Rebuildable rebuilder = new DoctorRebuilder(client);
        rebuilder.rebuildDoctor(id);
    }
    
    @Override
    public List<SessionEntity> listFiles(String email, int sort){
        // Owned session ids come from the user-session DAO by email, and shared ones from tokens
        // listed for the same email.
        Set<String> sessionIds = AppConfig.getStorageFactory().getUserSessionDao().getActiveSessionKeys(email);
        SessionDao sessDao = AppConfig.getStorageFactory().getSessionDao();
        List<SessionEntity> sessions = sessDao.findSessions(sessionIds);
        List<SharedItem> shared = AppConfig.getStorageFactory().getTokenDao().listTokens(email);
        sessions = mergeSharedSessions(sessions, shared);
        sortSessions(sessions, sort);
        return sessions;
    }
    
    /**
     * A negative sort gives newest first and a positive sort gives oldest first. Zero, null or
     * empty leaves the DAO order. With sessions on day 1 and day 5, sort=-1 yields day 5 then day
     * 1.
     */
    private void sortSessions(List<SessionEntity> sessions, int sort){
		if (sessions != null && sessions.size() != 0){
			if ( sort < 0 ){
				Collections.sort(sessions, new Comparator<SessionEntity>(){
					@Override
					public int compare(SessionEntity o1, SessionEntity o2) {
						if ( o1.getDateDate().before(o2.getDateDate())) return 1;
						else if (o1.getDateDate().after(o2.getDateDate())) return -1;
						else return 0;
					}
				});				
			} else if ( sort > 0 ){
				Collections.sort(sessions, new Comparator<SessionEntity>(){
					@Override
					public int compare(SessionEntity o1, SessionEntity o2) {
						if ( o1.getDateDate().before(o2.getDateDate())) return -1;
						else if (o1.getDateDate().after(o2.getDateDate())) return 1;
						else return 0;
					}
				});				
			}
		}			    	
    }
    
    private List<SessionEntity> mergeSharedSessions(List<SessionEntity> sessions, List<SharedItem> shared){
        // Without shares the caller's list, which may be null, is returned as is. A new list is
        // created only when shares have to be added.
        if (shared == null || shared.size() == 0) return sessions;
        if (sessions == null) sessions = new ArrayList<>();
        // The set collapses tokens that point to the same session, so each shared session is
        // fetched once.
        Set<String> sessionIds = new HashSet<>();
        if ( shared != null ) {
            for ( SharedItem share : shared){
                sessionIds.add(share.getSession());
            }
            List<SessionEntity> sharedSessions = AppConfig.getStorageFactory().getSessionDao().findSessions(sessionIds);                
            for ( SessionEntity sessionEntity : sharedSessions ){
                for ( SharedItem share : shared ){
                    // Each fetched session is paired with the first matching token, and break
                    // stops at that token. Shared copies are appended after the owned sessions
                    // without checking them against those entries.
                    if (sessionEntity.getId().equals(share.getSession())){
                        try {
                            sessions.add(new SharedSession(share, sessionEntity));
                            break;
                        } catch (Exception e) {
                            // Reflection failures while copying the session surface as
                            // CodedRuntimeException with INTERNAL_ERROR.
                            throw new CodedRuntimeException("Can't copy shared session " + share.getSession(), ErrorCode.INTERNAL_ERROR, e);
                        }
                    }
                }
            }
        }                    
        return sessions;
    }
    
    @Override
    public List<SessionEntity> listFolders(String id, int sort) {
        // The same as listFiles, except that owned ids and tokens are looked up by user id rather
        // than email.
        Set<String> sessionIds = AppConfig.getStorageFactory().getUserSessionDao().findActiveUserSessionIds(id);
        SessionDao sessDao = AppConfig.getStorageFactory().getSessionDao();
        List<SharedItem> shared = AppConfig.getStorageFactory().getTokenDao().findTokens(id);
        List<SessionEntity> sessions = sessDao.findSessions(sessionIds);                
        sessions = mergeSharedSessions(sessions, shared);
        sortSessions(sessions, sort);
        return sessions;
    }

    @Override
    public UserProfile getFolder(String login) {
        return AppConfig.getStorageFactory().getDoctorDao().findDoctorByEmail(login);
    }

    @Override
    public UserProfile getFile(String id) {
        return AppConfig.getStorageFactory().getDoctorDao().findDoctor(id);
    }

    @Override
    public PatientRecord getObjectList(String email) {
        return AppConfig.getStorageFactory().getAccountDao().findAccountByEmail(email);
    }

    @Override
    public PatientRecord getObjectListRecursive(String id) {
        return AppConfig.getStorageFactory().getAccountDao().findAccount(id);
    }
    
    @Override
    public Set<String> listKeys(String patId) {
        return AppConfig.getStorageFactory().getIndexDao().findIndexValues(patId);
    }

    @Override
    public Set<String> listNames(String docId) {
        return AppConfig.getStorageFactory().getIndexDao().findIndexKeys(docId);
    }

    
    @Override
    public String signUrlWithExpiry(String deviceName, String deviceNumber, String licenseDirPath, String privateKeyPath, String keyPassword) throws CryptographyException, CounterException, CodedException {
        // The device id is built from name and number, then the work is handed to signUrl.
        String deviceId = LicenseManager2.buildLicenseName(deviceName, deviceNumber);
        return signUrl(deviceId, licenseDirPath, privateKeyPath, keyPassword);
    }
    
    @Override
    public String signUrl(String deviceId, String licenseDirPath, String privateKeyPath, String keyPassword) throws CryptographyException, CounterException{
        
        License lic = LicenseManager2.loadLicense(deviceId);
        // A device with no stored license stops here with LicenseNotFoundException, before any
        // file is written.
        if (lic == null){
            throw new LicenseNotFoundException("License for device " + deviceId + " not found");
        }
        // The output is "<licenseDirPath>/<deviceId>.lic". For device "dev7" and directory "/lic"
        // it is "/lic/dev7.lic", and the unsigned copy goes to "<temp root>/dev7.lic".
        licenseDirPath = FilenameUtils.concat(licenseDirPath, deviceId + ".lic");
        String tmpLic = FilenameUtils.concat(AppConfig.getTempRoot(), FilenameUtils.getName(licenseDirPath));
        LicenseManager.generateLicense(lic, tmpLic);
        // keyPassword must be non-null here. The signed file is written to the final path, after
        // which the unsigned temporary copy is removed.
        PgpManager.signTextFile(tmpLic, licenseDirPath, privateKeyPath, keyPassword.toCharArray());
        FileUtils.deleteQuietly(new File(tmpLic));
        return licenseDirPath;
    }
    
    @Override
    public UserKeys getAccount(String userId) {
        ReportDao ukeyDao = AppConfig.getStorageFactory().getReportDao();
        return ukeyDao.findReport(userId);
    }
    
}
