/*
 * Runs Main.main with standard output redirected into a buffer, then restores the stream and
 * echoes what was captured. It checks that the expected lines appear in the given order, with any
 * other lines allowed between them.
 */
package com.ixratec.ddbmanager;

import static org.junit.Assert.assertTrue;

import com.ixratec.stubs.StandIns;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Main's job: its run of the user DAOs against the DynamoDB stand-in, read from what it prints.
 */
public class MainJobTest {

	@Test
	public void mainSavesUpdatesMovesAndDeletesTheDoctorAndThePatient() throws Exception {
		StandIns.start();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			Main.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String run = printed.toString("UTF-8");
		out.print(run);
		String[] lines = run.split("\n");
		int at = 0;
		for (String line : new String[] { "DocTest in the dict",
				"ID: DocTest, email: email, name: Second doc, sha: kfksdfkdkkdshkg, salt: salt, version: 2", "email null",
				"email2", "email null", "email2 null", "DocTest not in the dict", "Pat1 in the dictionary",
				"ID: Pat1, email: pat@mail, sha: sdffsdfsdfs, salt: masa, anamnesis: Инфаркт, version: 2", "pat@mail null",
				"papapapa@mamama", "pat@mail null", "papapapa@mamama null", "Pat1 not in the dictionary" }) {
			// Scans forward from just past the last match, so each expected line must come after
			// the previous one. A missing or out-of-order line pushes at past the end and fails
			// the assertion.
			while (at < lines.length && !lines[at].equals(line)) {
				at++;
			}
			assertTrue("\"" + line + "\" printed in its turn", at++ < lines.length);
		}
	}
}
