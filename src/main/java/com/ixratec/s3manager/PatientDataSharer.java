/*
 * Moves a patient's personal-data file between the local store and S3 in both directions.
 * sharePatient loads the local file, fetches each receiver's public key, encrypts, uploads the
 * data and key objects, then saves the patient with its doctors and the new link. decryptPatient
 * downloads both objects into the temp directory, decrypts them with the doctor's private key and
 * returns the Person with its link and checksum. isLocalDataOutdated compares that stored checksum
 * with the object's current metadata.
 */
package com.ixratec.s3manager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Личные данные пациента в S3. Файл личных данных (SQLite, таблица person) шифруется ключами получателей
 * и мастер-ключом (PgpManager.encryptFile) и лежит в S3 как &lt;patId&gt;.pd, его ключ - &lt;patId&gt;.pd.key.
 * Ссылка "bucket/key" хранится в patients.private_data_link и в локальном Person.link, md5 открытых данных -
 * в метаданных объекта и в Person.md5.
 */
public class PatientDataSharer {

	private static final Logger logger = LoggerFactory.getLogger(PatientDataSharer.class);
	private static final String KEY_SUFFIX = ".key";
	private static final String MD5_META = "uncompressed_md5_checksum";

	/**
	 * A link splits at its first slash: "b/Pat1.pd" gives bucket "b" and key "Pat1.pd"; a link
	 * without a slash gives the whole link as bucket and an empty key.
	 */
	private static String bucketOf(String link) {
		return StringUtils.substringBefore(link, "/");
	}

	private static String keyOf(String link) {
		return StringUtils.substringAfter(link, "/");
	}

	private static String remoteMd5(String link, S3Manager s3Manager) {
		Map<String, String> meta = s3Manager.getUserMetadata(bucketOf(link), keyOf(link));
		return meta != null ? meta.get(MD5_META) : null;
	}

	public static boolean isLocalDataOutdated(Person person, S3Manager s3Manager) {
		String md5 = remoteMd5(person.getLink(), s3Manager);
		// Missing metadata or a missing checksum counts as outdated; the comparison ignores hex
		// letter case.
		return md5 == null || !md5.equalsIgnoreCase(person.getMd5());
	}

	public static Person decryptPatient(PatientRecord patient, String docId, char[] password, S3Manager s3Manager)
			throws CryptographyException, IOException {
		String link = patient.getPrivateDataLink();
		// Working files are named after the S3 key inside the temp root: key Pat1.pd gives
		// Pat1.pd, Pat1.pd.key and Pat1.pd.db.
		String encryptedFile = FilenameUtils.concat(AppConfig.getTempRoot(), keyOf(link));
		String keyFile = encryptedFile + KEY_SUFFIX;
		String dataFile = encryptedFile + ".db";
		try {
			s3Manager.downloadFileToPath(bucketOf(link), keyOf(link), encryptedFile);
			s3Manager.downloadFileToPath(bucketOf(link), keyOf(link) + KEY_SUFFIX, keyFile);
			PgpManager.decryptFile(encryptedFile, dataFile, keyFile, PgpManager.getPrivateKeyPath(docId), password);
			Person person = LocalStorage.loadPersonalData(dataFile);
			person.setLink(link);
			// The checksum is read back from S3 metadata rather than computed locally, so
			// isLocalDataOutdated later compares two metadata values.
			person.setMd5(remoteMd5(link, s3Manager));
			return person;
		} finally {
			FileUtils.deleteQuietly(new File(encryptedFile));
			FileUtils.deleteQuietly(new File(keyFile));
			FileUtils.deleteQuietly(new File(dataFile));
		}
	}

	public static void sharePatient(S3Manager s3Manager, List<String> receivers, String patId, String dataPath,
			String bucket, String masterKey, Map<String, String> metadata) throws IOException, CodedException {
		Person person = LocalStorage.loadPersonalData(dataPath);
		if (person == null) {
			throw new CodedException("No personal data in " + dataPath, ErrorCode.NO_PATIENT_IN_LOCAL_DB);
		}
		person.setPersonHash(patId);
		List<String> publicKeys = new ArrayList<String>();
		for (String receiver : receivers) {
			UserKeys keys = AppConfig.getStorageFactory().getReportDao().findReport(receiver);
			if (keys == null || StringUtils.isBlank(keys.getKey())) {
				throw new CodedException("Public key of " + receiver + " not found", ErrorCode.RECEIVER_KEY_NOT_FOUND);
			}
			String keyPath = PgpManager.getPublicKeyPath(receiver);
			// Each receiver's public key is written to its key path, overwriting any earlier copy,
			// so encryption uses the key just read.
			FileUtils.writeStringToFile(new File(keyPath), keys.getKey(), "US-ASCII");
			publicKeys.add(keyPath);
		}
		// без подлинного мастер-ключа шифрование (и вся выгрузка) отказывает здесь
		PgpManager.EncryptionResult encrypted = PgpManager.encryptFile(dataPath, publicKeys, masterKey);
		String key = patId + FileExtensions.PD_EXTENSION;
		// Without caller metadata, the checksum metadata is computed from the unencrypted local
		// file.
		if (metadata == null) {
			metadata = ChecksumMetadata.checksumMetadata(new File(dataPath));
		}
		try {
			// The data object is uploaded before its key object, both with CompressionType.NONE.
			s3Manager.uploadFile(bucket, key, new File(encrypted.getEncryptedFileName()), metadata, CompressionType.NONE);
			s3Manager.uploadFile(bucket, key + KEY_SUFFIX, new File(encrypted.getEncryptedKeyFileName()),
					new HashMap<String, String>(), CompressionType.NONE);
		} finally {
			FileUtils.deleteQuietly(new File(encrypted.getEncryptedFileName()));
			FileUtils.deleteQuietly(new File(encrypted.getEncryptedKeyFileName()));
		}
		// The database record is written only after both uploads succeed, so a failed upload
		// leaves the stored link unchanged.
		PatientRecord patient = new DoctorDataSync().savePatientWithDoctors(person, receivers);
		patient.setPrivateDataLink(bucket + "/" + key);
		AppConfig.getStorageFactory().getAccountDao().saveAccount(patient);
		logger.info("Personal data of {} shared with {}", patId, receivers);
	}
}
