/*
 * Gathers the application's PGP operations behind static methods that hand the work to
 * PgpEncryptor, PasswordEncryptor, PgpPublicKeySigner, PgpTextSigner and RsaKeyGenerator and turn
 * their exceptions into CryptographyException or CodedRuntimeException. The main path starts in
 * encryptFile. It checks the master key file against the hash given to setMasterKeyHash and checks
 * each receiver key. It then encrypts the data with a password derived from the file's own
 * SHA-512, and encrypts that password to the receivers plus the master key. decryptFile reverses
 * this in two steps. The static master key hash is shared state, so setMasterKeyHash must run
 * before any method that verifies the master key, or that check fails. Key paths are built from an
 * id, a suffix and the keys directory, and exportKeys and importKeys move keys and licenses
 * through ZIP archives.
 */
package com.ixratec.s3manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.List;

import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;

/**
 * This class combines all logic related to PGP cryptography used by the application
 * 
 */
public class PgpManager {

    static {
        // Registers the Bouncy Castle provider once, when the class loads, so that calls naming
        // the provider "BC", as changeKeyPassword does, can find it.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Suffix for the password-encrypted copy of a file, e.g. report.pdf becomes report.pdf.asc.
     */
    public static final String ASC_SUFFIX = ".asc";
    /**
     * Suffix for the file that holds the password encrypted to the public keys, e.g.
     * report.pdf.key.asc.
     */
    public static final String KEY_ASC_SUFFIX = ".key.asc";
    /**
     * Key file suffixes: id Doc1 gives Doc1.pub and Doc1.sec in the keys directory.
     */
    public static final String PUB_SUFFIX = ".pub";
    public static final String SEC_SUFFIX = ".sec";
    public static final String ENCRYPTED_FILE_NAME_KEY = "encrypted_file_name";
    public static final String ENCRYPTED_KEY_FILE_NAME_KEY = "encrypted_key_file_name";

    /**
     * Expected SHA-512 hex digest of the master key file. It is null until setMasterKeyHash runs,
     * and while it is null every master key check fails, because equalsIgnoreCase(null) returns
     * false.
     */
    private static String masterKeyHash;

    public static void setMasterKeyHash(String mkeyHash) {
        masterKeyHash = mkeyHash;
    }

    /**
     * Hashes the file at path mkey and compares the hex digest with masterKeyHash, ignoring case.
     * A null path, a hashing error or a mismatch each end in MASTER_KEY_NOT_VERIFIED, so callers
     * go on only when the file matches.
     */
    private static void verifyMasterKey(String mkey) throws CryptographyException {
        String calculatedHash = null;
        if (mkey == null) {
            throw new CryptographyException("Master key not verified", ErrorCode.MASTER_KEY_NOT_VERIFIED);
        }
        try {
            calculatedHash = HashUtils.sha512Hex(new File(mkey));
        } catch (CodedException e) {
            throw new CryptographyException("Master key not verified", ErrorCode.MASTER_KEY_NOT_VERIFIED, e);
        }
        if (calculatedHash == null || !calculatedHash.equalsIgnoreCase(masterKeyHash)) {
            throw new CryptographyException("Master key not verified", ErrorCode.MASTER_KEY_NOT_VERIFIED);
        }
    }

    /**
     * Passes the notation name and value through to PgpPublicKeySigner and wraps any failure as
     * ERROR_ON_SIGN_PUBLIC_KEY.
     */
    public static void signPublicKey(String secretKey, String keyPass, String publicKey, String signedPublicKey,
            String notationName, String notationValue) throws CryptographyException {
        try {
            PgpPublicKeySigner.signPublicKey(secretKey, keyPass, publicKey, signedPublicKey, notationName, notationValue);
        } catch (Exception e) {
            throw new CryptographyException("Error on signing public key", ErrorCode.ERROR_ON_SIGN_PUBLIC_KEY, e);
        }
    }

    /**
     * Turns a false result from verifyPublicKey into an exception that names the key. The second
     * argument is passed on as the key to check against, which in encryptFile is the master key
     * path.
     */
    private static void assertPublicKeyVerified(String pubKey, String mkey) throws CryptographyException {
        if (!verifyPublicKey(pubKey, mkey)) {
            throw new CryptographyException(String.format("Public key %s not verified", pubKey), ErrorCode.PUBLIC_KEY_NOT_VERIFIED);
        }
    }

    /**
     * Returns the signer's answer unchanged, so a key that fails the check gives false, while an
     * exception raised during the check becomes PUBLIC_KEY_NOT_VERIFIED.
     */
    public static boolean verifyPublicKey(String signedKeyFile, String pubKey) throws CryptographyException {
        try {
            return PgpPublicKeySigner.verifyPublicKey(signedKeyFile, pubKey);
        } catch (Exception e) {
            throw new CryptographyException("Error on verify public key", ErrorCode.PUBLIC_KEY_NOT_VERIFIED, e);
        }
    }

    /**
     * Reverses encryptFile in two steps. The password stored in keyFile (the .key.asc file) is
     * first decrypted with the private key, and then it decrypts the data file (the .asc file).
     */
    public static void decryptFile(String encryptedDataFile, String decryptedDataFile, String keyFile, String privateFile,
            char[] password) throws CryptographyException {
        String key = decryptStringWithPrivateKey(keyFile, privateFile, password);
        decryptFileWithPassword(encryptedDataFile, decryptedDataFile, key);
    }

    /**
     * A null masterKey falls back to the configured master key path. All checks run before
     * anything is written, so an unverified master or receiver key stops the method before any
     * output file is created.
     */
    public static EncryptionResult encryptFile(String fileName, List<String> publicKeys, String masterKey)
            throws CryptographyException {
        if (masterKey == null) {
            masterKey = AppConfig.getMasterKeyPath();
        }
        verifyMasterKey(masterKey);
        for(String pubKey: publicKeys){
            assertPublicKeyVerified(pubKey, masterKey);
        }
        // Adds the master key to the caller's own list, so that list must be modifiable and is
        // changed by this call. The password can then be decrypted by the master key holder as
        // well as by each receiver, and the master key itself is not run through
        // assertPublicKeyVerified.
        publicKeys.add(masterKey);
        String encryptedFileName = fileName + ASC_SUFFIX;
        // The password is the Base64 SHA-512 digest of the plain file, so identical files get the
        // same password.
        String key = encryptFileWithHashPassword(fileName, encryptedFileName);
        String encKeyFileName = fileName + KEY_ASC_SUFFIX;
        // encryptStringWithPublicKeys checks the configured master key path again, not the
        // masterKey argument.
        encryptStringWithPublicKeys(key, encKeyFileName, publicKeys);
        return new EncryptionResult(encryptedFileName, encKeyFileName);
    }

    /**
     * Names of the two files encryptFile writes: the data encrypted with the derived password, and
     * that password encrypted to the public keys. Decryption needs both.
     */
    public static class EncryptionResult {
        private String encryptedFileName;
        private String encryptedKeyFileName;

        public EncryptionResult(String encryptedFileName, String encryptedKeyFileName) {
            setEncryptedFileName(encryptedFileName);
            setEncryptedKeyFileName(encryptedKeyFileName);
        }

        public String getEncryptedFileName() {
            return encryptedFileName;
        }

        public void setEncryptedFileName(String encryptedFileName) {
            this.encryptedFileName = encryptedFileName;
        }

        public String getEncryptedKeyFileName() {
            return encryptedKeyFileName;
        }

        public void setEncryptedKeyFileName(String encryptedKeyFileName) {
            this.encryptedKeyFileName = encryptedKeyFileName;
        }
    }

    /**
     * Checks that the private key file exists first, so a missing key gets its own
     * PRIVATE_KEY_NOT_FOUND code. Other failures are wrapped without a specific code.
     */
    public static String decryptStringWithPrivateKey(String encryptedFile, String privateKeyFileName, char[] password)
            throws CryptographyException {
        String ret = null;
        if (!new File(privateKeyFileName).exists()) {
            throw new CryptographyException("Can't find private key " + privateKeyFileName, ErrorCode.PRIVATE_KEY_NOT_FOUND);
        }
        try {
            ret = PgpEncryptor.decryptStringWithPrivateKey(encryptedFile, privateKeyFileName, password);
        } catch (Exception e) {
            throw new CryptographyException("Error on string decryption with private key", e);
        }
        return ret;
    }

    /**
     * Stream form of the private key decryption. It does no existence check on the key file, and
     * failures are wrapped in the same way.
     */
    public static void decryptStreamWithPrivateKey(InputStream in, OutputStream out, String privateKeyFileName,
            char[] password) throws CryptographyException {
        try {
            PgpEncryptor.decryptStreamWithPrivateKey(in, out, privateKeyFileName, password);
        } catch (Exception e) {
            throw new CryptographyException("Can't decrypt stream", e);
        }
    }

    /**
     * Each public-key encryption method here first checks the configured master key, so it writes
     * nothing unless masterKeyHash matches that file. The two true flags are passed to
     * PgpEncryptor unchanged.
     */
    public static void encryptStringWithPublicKeys(String stringForEncryption, String encryptedFileName,
            List<String> publicKeys) throws CryptographyException {
        verifyMasterKey(AppConfig.getMasterKeyPath());
        try {
            PgpEncryptor.encryptStringWithPublicKeys(encryptedFileName, stringForEncryption, publicKeys, true, true);
        } catch (Exception e) {
            throw new CryptographyException("Error on string encryption with public keys", e);
        }
    }

    /**
     * Only NoSuchProviderException and IOException are wrapped here; unchecked exceptions from the
     * encryptor pass through as they are.
     */
    public static void encryptStringToStream(String stringForEncryption, OutputStream decrOut, List<String> publicKeys) throws CryptographyException {
        verifyMasterKey(AppConfig.getMasterKeyPath());
        try {
            PgpEncryptor.encryptStringToStream(decrOut, stringForEncryption, publicKeys, true, true);
        } catch (NoSuchProviderException | IOException e) {
            throw new CryptographyException("Error on string encryption with public keys", e);
        }
    }
    
    /**
     * Same as encryptStringToStream, but the public keys arrive as open streams instead of paths.
     */
    public static void encryptStringToStreamWithInputKeys(String stringForEncryption, OutputStream decrOut, List<InputStream> publicKeys) throws CryptographyException {
        verifyMasterKey(AppConfig.getMasterKeyPath());
        try {
            PgpEncryptor.encryptStringToStreamWithInputKeys(decrOut, stringForEncryption, publicKeys, true, true);
        } catch (NoSuchProviderException | IOException e) {
            throw new CryptographyException("Error on string encryption with public keys", e);
        }
    }
    
    /**
     * PgpEncryptor.decryptFile takes its arguments in another order: the private key and password
     * come before the output file name.
     */
    public static void decryptFileWithPrivateKey(String encryptedFileName, String decryptedFileName,
            String privateKeyFileName, char[] password) throws CryptographyException {
        try {
            PgpEncryptor.decryptFile(encryptedFileName, privateKeyFileName, password, decryptedFileName);
        } catch (Exception e) {
            throw new CryptographyException("Error on file decryption with private key", e);
        }
    }

    public static void encryptFileWithPublicKeys(String fileName, String encryptedFileName, List<String> publicKeys)
            throws CryptographyException {
        verifyMasterKey(AppConfig.getMasterKeyPath());
        try {
            PgpEncryptor.encryptFileWithPublicKeys(encryptedFileName, fileName, publicKeys, true, true);
        } catch (Exception e) {
            throw new CryptographyException("Error on encryption file with public keys", e);
        }
    }

    /**
     * RsaKeyGenerator.generate takes the password before the identity, the reverse of this
     * method's order.
     */
    public static void generateRsaKeyPair(String secretKeyName, String publicKeyName, String ident, char[] password)
            throws CryptographyException {
        try {
            RsaKeyGenerator.generate(secretKeyName, publicKeyName, password, ident);
        } catch (Exception e) {
            throw new CryptographyException("Error on RSA key pair generation", e);
        }
    }

    /**
     * Reads the secret key, re-encrypts it under newPassword with CAST5 and writes it over the
     * same file. A wrong oldPassword makes copyWithNewPassword throw before the file is opened for
     * writing, so the old key file is left as it was.
     */
    public static void changeKeyPassword(String keyFileName, char[] oldPassword, char[] newPassword)
            throws CryptographyException {
        try {
            PGPSecretKey sec = PgpKeyUtils.readSecretKey(keyFileName);
            PGPSecretKey newSec = PGPSecretKey.copyWithNewPassword(sec, oldPassword, newPassword,
                    PGPEncryptedData.CAST5, new SecureRandom(), "BC");
            // Try-with-resources closes the stream even when encode throws.
            try (OutputStream out = new FileOutputStream(keyFileName)) {
                newSec.encode(out);
            }
        } catch (Exception e) {
            throw new CryptographyException("Error on changing password: " + e.getMessage(), e);
        }
    }

    /**
     * Uses the Base64 SHA-512 digest of the raw file as the AES-128 password and returns it so the
     * caller can encrypt it for the receivers. A file that can't be hashed fails before any output
     * is written.
     */
    public static String encryptFileWithHashPassword(String rawFileName, String encryptedFileName)
            throws CryptographyException {
        String pass = null;
        try {
            pass = HashUtils.sha512Base64(new File(rawFileName));
        } catch (CodedException e1) {
            throw new CryptographyException("Error on calculating key", e1);
        }
        try {
            PasswordEncryptor.encryptFileWithPassword(encryptedFileName, rawFileName, pass.toCharArray(),
                    PGPEncryptedData.AES_128, true, true);
        } catch (Exception e) {
            throw new CryptographyException("Error on key encryption", e);
        }
        return pass;
    }

    /**
     * key must be the same Base64 digest string that encryptFileWithHashPassword returned for the
     * file.
     */
    public static void decryptFileWithPassword(String encryptedFileName, String decryptedFileName, String key)
            throws CryptographyException {
        try {
            PasswordEncryptor.decryptFileWithPassword(encryptedFileName, decryptedFileName, key.toCharArray());
        } catch (Exception e) {
            throw new CryptographyException("Error on file decoding", e);
        }
    }

    /**
     * Builds both key paths for id in the keys directory (id Doc1 gives Doc1.sec and Doc1.pub) and
     * generates an RSA pair there, with id as the identity. Both catch branches give the same
     * message.
     */
    public static void generateKeyPairForId(String id, String password) throws CryptographyException {
        String privateKey = null;
        String publicKey = null;
        try {
            privateKey = getPrivateKeyPath(id);
            publicKey = getPublicKeyPath(id);
        } catch (UnsupportedEncodingException e) {
            throw new CryptographyException("Error on getting key folder path", e);
        } catch (IOException e) {
            throw new CryptographyException("Error on getting key folder path", e);
        }
        PgpManager.generateRsaKeyPair(privateKey, publicKey, id, password.toCharArray());
    }

    public static String getPrivateKeyPath(String id) throws IOException {
        return FilenameUtils.concat(AppConfig.getKeysDirectory(), getPrivateKeyFileName(id));
    }

    public static String getPublicKeyPath(String id) throws IOException {
        return FilenameUtils.concat(AppConfig.getKeysDirectory(), getPublicKeyFileName(id));
    }

    public static String getPrivateKeyFileName(String id) {
        return id + SEC_SUFFIX;
    }

    public static String getPublicKeyFileName(String id) {
        return id + PUB_SUFFIX;
    }

    /**
     * Signs text file
     * 
     * @param textFileName - text file name
     * @param signedTextFileName - signed text file name
     * @param privateKeyPath - private key path 
     * @param privateKeyPass - private key pass
     * @throws CryptographyException
     */
    public static void signTextFile(String textFileName, String signedTextFileName, String privateKeyPath,
            char[] privateKeyPass) throws CryptographyException {
        // PgpTextSigner.sign receives the key as an open stream and SHA512 as the digest name.
        try {
            OutputStream out = new FileOutputStream(signedTextFileName);
            InputStream keyIn = new FileInputStream(privateKeyPath);
            PgpTextSigner.sign(textFileName, keyIn, out, privateKeyPass, "SHA512");
        } catch (Exception e) {
            throw new CryptographyException("Error on signing file", e);
        }
    }

    /**
     * Verifies and extracts signed text file
     * 
     * @param signedTextFileName - signed text file name
     * @param publicKeyPath - public key path
     * @return InputStream - text stream
     * @throws CryptographyException
     */
    public static InputStream verifyTextFileSignature(String signedTextFileName, String publicKeyPath) throws CryptographyException {
        // The returned stream carries the text extracted from the signed file, for the caller to
        // read.
        InputStream in = null;
        try {
            in = PgpTextSigner.verify(new FileInputStream(signedTextFileName), new FileInputStream(publicKeyPath));
        } catch (Exception e) {
            throw new CryptographyException("Error on text file signature verification", e);
        }
        return in;
    }

    /**
     * Verifies and extract signed stream
     * @param signedIn - signed text stream
     * @param keyIn - signing public key stream
     * @return InputStream - extracted text stream
     * @throws CryptographyException
     */
    public static InputStream verifySignatureStream(InputStream signedIn, InputStream keyIn) throws CryptographyException {
        InputStream content = null;
        try {
            content = PgpTextSigner.verify(signedIn, keyIn);
        } catch (Exception e) {
            throw new CryptographyException("Error on text file signature verification", e);
        }
        return content;
    }

    /**
     * Verifies and extract signed text file using local master key
     * @param signedTextFileName - signed text file name
     * @return InputStream - extracted text stream
     * @throws CryptographyException
     */
    public static InputStream verifyTextFileWithMasterKey(String signedTextFileName) throws CryptographyException {
        // The master key file serves as the public key for the signature check. It is hash-checked
        // first, so a master key file that doesn't match masterKeyHash is refused before any
        // verification.
        String mkey = AppConfig.getMasterKeyPath();
        verifyMasterKey(mkey);
        return verifyTextFileSignature(signedTextFileName, mkey);
    }

    /**
     * Encrypts string to the file using symmetric password.
     * 
     * @param stringForEnc - string to encrypt
     * @param outFileName - output file name
     * @param password - password for encryption
     * @param armor - not used
     * @throws CryptographyException
     */
    public static void encryptStringWithPassword(String stringForEnc, String outFileName, char[] password,
            boolean armor) throws CryptographyException {
        try {
            // The cipher is fixed at AES-128, and the two flags are fixed at false and true.
            PasswordEncryptor.encryptStringWithPassword(stringForEnc, outFileName, password, PGPEncryptedData.AES_128, false, true);
        } catch (Exception e) {
            throw new CryptographyException("Error string encryption", e);
        }
    }

    /**
     * 
     * @param inputFileName - file for decryption
     * @param password - password for decryption
     * @return decrypted string
     * @throws CryptographyException
     */
    public static String decryptFileToString(String inputFileName, char[] password)
            throws CryptographyException {
        String res = null;
        try {
            // Any failure, a wrong password included, surfaces as CryptographyException.
            res = PasswordEncryptor.decryptFileToString(inputFileName, password);
        } catch (Exception e) {
            throw new CryptographyException("Error on file decryption to string", e);
        }
        return res;
    }

    /**
     * Exports local licenses and keys for particular user to the file
     * 
     * @param userId - user id
     * @param outputFile - output file name
     */
    public static void exportKeys(String userId, String outputFile) {
        // Collects the license files, the user's secret key and the user's public key into one
        // ZIP. The secret key must exist. A missing public key is first recreated from the secret
        // key, so the archive holds both keys.
        try {
            String privateKey = getPrivateKeyPath(userId);
            String publicKey = getPublicKeyPath(userId);
            List<String> filesList = LicenseManager2.listLicenseFiles();
            if (!new File(privateKey).exists()) {
                throw new CodedRuntimeException("Unable to find private key to export", ErrorCode.PRIVATE_KEY_NOT_FOUND);
            }
            filesList.add(privateKey);
            if (!new File(publicKey).exists()) {
                exportPublicKey(privateKey, publicKey);
            }
            filesList.add(publicKey);
            ZipCompressor zip = new ZipCompressor();
            zip.compressFiles(filesList, outputFile);
        } catch (IOException e) {
            throw new CodedRuntimeException("Error on exporting", ErrorCode.IO_ERROR, e);
        } catch (CompressionException e) {
            throw new CodedRuntimeException("Error on exporting", e.getErrorCode(), e);
        } catch (PGPException e) {
            // This branch passes only a message and a code to the exception, without the
            // PGPException as cause.
            throw new CodedRuntimeException("Error on exporting public key from secret key", ErrorCode.GENERAL_CRYPTOGRAPHY_ERROR);
        }
    }
    
    /**
     * Writes the public half of a secret key file to publicKey, passing the true flag through to
     * writePublicKey.
     */
    public static void exportPublicKey(String secretKey, String publicKey) throws IOException, PGPException {
        PGPPublicKey pgpPublicKey = derivePublicKey(secretKey);
        RsaKeyGenerator.writePublicKey(new FileOutputStream(publicKey), pgpPublicKey, true);
    }
    
    private static PGPPublicKey derivePublicKey(String secretKey) throws IOException, PGPException {
        PGPSecretKey pgpSecretKey = PgpKeyUtils.readSecretKey(secretKey);
        return PgpKeyUtils.extractPublicKey(pgpSecretKey);
    }

    /**
     * Imports local licenses and keys for particular user from the file to the local keys and licenses folders
     * 
     * @param inputFile - user keys and licenses file in ZIP archive
     */
    public static void importKeys(String inputFile) {
        // Unpacks the archive into a new temp directory under the temp root. It copies matching
        // key and license files into the configured folders, replacing any files of the same name
        // there, and then deletes the temp directory.
        try {
            ZipCompressor zip = new ZipCompressor();
            File tempRoot = new File(AppConfig.getTempRoot()).getAbsoluteFile();
            FileUtils.forceMkdir(tempRoot);
            String tempFolder = Files.createTempDirectory(tempRoot.toPath(), null).toString();
            zip.decompressFiles(inputFile, tempFolder);
            // These patterns pick the files; in a regular expression each unescaped dot matches
            // any character. Examples are license files such as Dev1.lic and key files such as
            // Doc1.pub or Pat2.sec.
            Pattern licensePattern = Pattern.compile("Dev.*.lic");
            List<String> licenses = FileUtilities.findMatchingFilesInElement(tempFolder, licensePattern);
            Pattern keysPattern = Pattern.compile("(Doc|Pat).*.(pub|sec)");
            List<String> keys = FileUtilities.findMatchingFilesInElement(tempFolder, keysPattern);
            String keysFolder = AppConfig.getKeysDirectory();
            for (String key : keys) {
                FileUtils.copyFile(new File(key), new File(FilenameUtils.concat(keysFolder, FilenameUtils.getName(key))));
            }
            String licenseFolder = AppConfig.getLicensesPath();
            for (String license : licenses) {
                FileUtils.copyFile(new File(license), new File(FilenameUtils.concat(licenseFolder, FilenameUtils.getName(license))));
            }
            // Deletes the temp directory together with everything extracted into it, secret keys
            // included.
            FileUtils.forceDelete(new File(tempFolder));
        } catch (IOException e) {
            throw new CodedRuntimeException("Error on importing", ErrorCode.IO_ERROR, e);
        } catch (CompressionException e) {
            throw new CodedRuntimeException("Error on importing", e.getErrorCode(), e);
        }
    }

}
