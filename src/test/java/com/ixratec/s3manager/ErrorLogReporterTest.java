/*
 * Writes a log file, points Main.logPath at it and creates a fresh bucket. It then checks that
 * sending the log places it in the bucket and mails support. A mail refused by RestStandIn is not
 * lost but arrives later through the command queue, which is why three mails are awaited for three
 * uploads.
 */
package com.ixratec.s3manager;

import static com.ixratec.s3manager.CommandProcessorTest.await;
import static com.ixratec.s3manager.CommandProcessorTest.mails;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.junit.Test;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.ixratec.stubs.RestStandIn;
import com.ixratec.stubs.StubSettings;

/** The program's log uploaded to the S3 stand-in and support told by e-mail. */
public class ErrorLogReporterTest {

	@Test
	public void logIsUploadedAndSupportToldDirectlyOrThroughTheQueueWhenTheServerRefuses() throws Exception {
		StubSettings.load();
		// The bucket name also appears in the log text and in the mails, so mails(bucket) counts
		// only this run's mails.
		String bucket = "errorlog" + System.nanoTime();
		String content = "ERROR something failed " + bucket;
		File log = new File(AppConfig.getTempRoot(), bucket + "/s3manager.log");
		FileUtils.writeStringToFile(log, content, "UTF-8");
		Main.logPath = log.getPath();
		AmazonS3Manager s3 = new AmazonS3Manager(new BasicAWSCredentials("a", "b"));
		s3.getS3Client().createBucket(bucket);

		ErrorLogReporter.sendErrorLog(s3, bucket);
		assertEquals(1, mails(bucket).size());
		RestStandIn.REFUSE.put("send_email", 500);
		try {
			ErrorLogReporter.sendErrorLog(s3, bucket);
		} finally {
			RestStandIn.REFUSE.remove("send_email");
		}
		assertEquals(1, mails(bucket).size());
		ErrorLogReporter.uploadErrorLog(s3, bucket);
		await(() -> mails(bucket).size() == 3);

		List<S3ObjectSummary> objects = s3.listObjects2(bucket, "", null);
		assertEquals(3, objects.size());
		for (S3ObjectSummary object : objects) {
			Map<String, String> meta = s3.getUserMetadata(bucket, object.getKey());
			// The checksum covers the log's original bytes in upper-case hex, and it is checked
			// for each of the three objects.
			assertEquals(DigestUtils.md5Hex(content.getBytes("UTF-8")).toUpperCase(), meta.get("uncompressed_md5_checksum"));
			String text = "Error log placed to " + bucket + "/" + object.getKey();
			assertEquals(1, mails(text).size());
			assertEquals("support@company.example", mails(text).get(0).get("emailReceiver"));
		}
	}
}
