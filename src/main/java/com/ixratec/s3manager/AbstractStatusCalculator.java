/*
 * Derives a bit-flag status for a session by listing the S3 objects whose keys start with the
 * session string and setting one bit per kind of file found by key suffix: 8 for reports, 4 for
 * calculation files, 2 for signal files and 32 for audio. putObject ORs these bits into the
 * session's stored status. downloadFile always throws.
 */
package com.ixratec.s3manager;

import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class for specific calculations
 */
public abstract class AbstractStatusCalculator implements S3Storage {
	
	private static final Logger log = LoggerFactory.getLogger(AbstractStatusCalculator.class);

	public AbstractStatusCalculator() {
	}

	@Override
	public SessionEntity putObject(SessionEntity session, String bucket, S3Manager s3Manager) {
			String prefix = session.getSession();
			// OR-ing keeps bits already stored: a status of 1, with a report and an audio file
			// found, becomes 1 | 40 = 41.
			session.setStatus(session.getStatus() | countObjects(bucket, prefix, s3Manager));
		return session;
	}

	@Override
	public int countObjects(String bucket, String session, S3Manager s3Manager) {
		// An empty marker lists from the first key, and listObjects2 follows truncated listings,
		// so every matching key is scanned.
		List<S3ObjectSummary> summaries = s3Manager.listObjects2(bucket, session, "");
		int status = 0;
		log.debug("Status calculation, status = {}", status);
		if (summaries.size() == 0)
			return status;
		// Each check tests its bit first, so a flag is added once however many matching keys
		// appear, and 46 = 32 + 8 + 4 + 2 ends the scan early.
		for (S3ObjectSummary summary : summaries) {
			// report flag
			if ((status & 8) == 0 && StringUtils.endsWith(summary.getKey(), ".rep")) {
				status += 8;
				log.debug("Found report: {}, status = {}", summary.getKey(), status);
			}
			// calculations flag
			if ((status & 4) == 0 && 
					(StringUtils.endsWith(summary.getKey(), (".wz0")) || StringUtils.endsWith(summary.getKey(), ".wz2") ||
							StringUtils.endsWith(summary.getKey(), ".wz3"))) {
				status += 4;
				log.debug("Found calculation: {}, status = {}", summary.getKey(), status);
			}
			// signal flag
			if ((status & 2) == 0 && StringUtils.endsWith(summary.getKey(), ".sig")) {
				status += 2;
				log.debug("Found signal file: {}, status = {}", summary.getKey(), status);
			}
			// audio flag
			if ((status & 32) == 0 && 
					(StringUtils.endsWith(summary.getKey(), ".wav") || StringUtils.endsWith(summary.getKey(), ".mp3"))) {
				status += 32;
				log.debug("Found audio file: {}, status = {}", summary.getKey(), status);				
			}
			// all four flags found
			if (status == 46)
				break;
		}
		return status;		
	}

	@Override
	public void downloadFile(String doctorId, String destDirPath) throws IOException {
		throw new CodedRuntimeException("Not supported in S3UpdateManager");
	}
}
