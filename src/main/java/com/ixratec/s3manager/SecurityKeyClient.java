/*
 * Talks to a REST server over HTTP POST to fetch a user's security key and to ask the server to
 * sign it, and builds a small signed JSON message locally. saveSecurityKeyFile posts the user id
 * and password, copies the returned body into memory and writes it as userId.sec under the
 * configured keys directory. signSecurityKey posts only the user id and reads the reply.
 * Non-success HTTP statuses become CodedRuntimeException with an ErrorCode. createAndSignMessage
 * needs the user's private key file to exist; it writes the JSON to a temporary file, signs it
 * into messagePath through PgpManager and then removes the temporary file.
 */
package com.ixratec.s3manager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import com.ixratec.s3manager.rest.ResponseHandler;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityKeyClient {
    /**
     * These paths are appended directly to AppConfig.getRestHost() with no separator added, so the
     * configured host string must already end with one.
     */
    static final String GET_SECURITY_KEY_PATH = "get_security_key";
    static final String SIGN_SECURITY_KEY_PATH = "sign_security_key";

    private final static Logger LOG = LoggerFactory
            .getLogger(SecurityKeyClient.class);

    public static void saveSecurityKeyFile(String userId, String password)
            throws ClientProtocolException, IOException {
        // The target file is the keys directory joined with userId plus the .sec extension, using
        // FilenameUtils.concat for the separator.
        String filePath = AppConfig.getKeysDirectory();
        filePath = FilenameUtils.concat(filePath, userId + ".sec");
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        // The stream is read fully into memory before any file is written. A failed or partial
        // download therefore throws before the .sec file is created or overwritten.
        try (InputStream in = requestSecurityKey(userId, password);
                     BufferedInputStream bin = new BufferedInputStream(in)) {
            int len=0; byte[] buf = new byte[1024];
            while ((len = bin.read(buf)) != -1) {
                byteOut.write(buf, 0, len);
            }
        }
        // Decodes the bytes with the platform default charset, and writeStringToFile without a
        // charset writes them back with the default encoding as well.
        String content = new String(byteOut.toByteArray());
        ResponseHandler.readResponseBody(requestSecurityKey(userId, password));
        FileUtils.writeStringToFile(new File(filePath), content);

    }

    /**
     * Sends userId and userPassword as a URL-encoded form and returns the response body stream
     * only for status 200. Statuses 401, 404 and 500 map to their own ErrorCodes, and any other
     * status maps to CANT_LOAD_KEY_FROM_DB. The caller must close the returned stream.
     */
    private static InputStream requestSecurityKey(String userId,
            String password) throws ClientProtocolException, IOException {
        HttpPost postRequest = new HttpPost(AppConfig.getRestHost()
                + GET_SECURITY_KEY_PATH);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("userId", userId));
        nameValuePairs.add(new BasicNameValuePair("userPassword", password));
        postRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        HttpClient client = new DefaultHttpClient();
        client = HttpClientConfigurer.configure(client);
        HttpResponse response = client.execute(postRequest);
        InputStream key = null;

        int status = response.getStatusLine().getStatusCode();
        switch (status) {
        case HttpStatus.SC_OK:
            key = response.getEntity().getContent();
            break;
        case HttpStatus.SC_UNAUTHORIZED:
            throw new CodedRuntimeException(
                    "Server not autorized request, check password and user id",
                    ErrorCode.WRONG_PASSWORD_OR_LOGIN);
        case HttpStatus.SC_NOT_FOUND:
            throw new CodedRuntimeException(
                    "Key not found on server", ErrorCode.KEY_NOT_FOUND_ON_SERVER);
        case HttpStatus.SC_INTERNAL_SERVER_ERROR:
            throw new CodedRuntimeException(
                    "There error caused on server, please try later", ErrorCode.REMOTE_SERVER_ERROR);
        default:
            throw new CodedRuntimeException(
                    "There error caused, please try later", ErrorCode.CANT_LOAD_KEY_FROM_DB);
        }
        // Reached only from the 200 branch, since every other case throws, so key is always the
        // response entity's stream here.
        return key;
    }

    /**
     * Posts only userId to the signing path. On 200 the body goes to
     * ResponseHandler.readResponseBody, and try-with-resources closes the stream. A 500 gives
     * REMOTE_SERVER_ERROR; any other status, including 401 and 404, gives ERROR_ON_SIGN_PUBLIC_KEY
     * with the status number in the message.
     */
    public static void signSecurityKey(String userId)
            throws ClientProtocolException, IOException {
        HttpPost postRequest = new HttpPost(AppConfig.getRestHost()
                + SIGN_SECURITY_KEY_PATH);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("userId", userId));
        postRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        HttpClient client = new DefaultHttpClient();
        client = HttpClientConfigurer.configure(client);
        HttpResponse response = client.execute(postRequest);
        int status = response.getStatusLine().getStatusCode();
        switch (status) {
        case HttpStatus.SC_OK:
            try (InputStream in = response.getEntity().getContent();
                         BufferedInputStream bin = new BufferedInputStream(in)) {
                ResponseHandler.readResponseBody(bin);
            }
            break;
        case HttpStatus.SC_INTERNAL_SERVER_ERROR:
            throw new CodedRuntimeException(
                    "There error caused on server, please try later", ErrorCode.REMOTE_SERVER_ERROR);
        default:
            throw new CodedRuntimeException(
                    "Key was not signed, server answered " + status, ErrorCode.ERROR_ON_SIGN_PUBLIC_KEY);
        }
    }

    /**
     * Fails with PRIVATE_KEY_NOT_FOUND before writing anything if the user's private key file is
     * missing. Otherwise it writes the JSON to messagePath plus .tmp and signs that file into
     * messagePath itself.
     */
    public static void createAndSignMessage(String userId, String patId, String recId,
            String messagePath, String privateKeyPass)
            throws IOException, CryptographyException {
        String privateKeyPath = PgpManager.getPrivateKeyPath(userId);
        if (!new File(privateKeyPath).exists()) {
            throw new CryptographyException("No private key found: " +privateKeyPath, ErrorCode.PRIVATE_KEY_NOT_FOUND);
        }
        // Ids are inserted as is, without escaping, so they must not contain quotes or
        // backslashes. For example, userId d1, recId r2 and patId p3 give
        // {"docId":"d1","recId":"r2","patId":"p3"} followed by a newline.
        String json = String.format("{\"docId\":\"%s\",\"recId\":\"%s\",\"patId\":\"%s\"}\n", userId, recId, patId);
        LOG.debug("Created message: {}, path: {}", json, messagePath);
        File file = new File(messagePath + ".tmp");
        FileUtils.writeStringToFile(file, json);
        // fall back to the built-in key password when none is given
        privateKeyPass = privateKeyPass == null ? "PRIVATE_KEY_PASSWORD_PLACEHOLDER" : privateKeyPass;
        // The finally block removes the temporary unsigned file whether signing succeeds or
        // throws.
        try {
            PgpManager.signTextFile(file.getPath(), messagePath, privateKeyPath, privateKeyPass.toCharArray());
        } finally {
            FileUtils.deleteQuietly(file);
        }
        LOG.debug("Message successfully generatedand signed");
    }
}
