/*
 * Checks that after createFileLog each addLog call writes its text and a newline to Log.txt in
 * external storage, in call order; the exact match also requires the file to hold nothing but
 * these two lines.
 */
package com.cynevio.api;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogFileTest {

	@Test
	public void addLogWritesLogTxt() throws Exception {
		LogFile.createFileLog();
		LogFile.addLog("first");
		LogFile.addLog("second");
		File log = new File(Environment.getExternalStorageDirectory(), "Log.txt");
		assertEquals("first\nsecond\n", new String(Files.readAllBytes(log.toPath())));
	}
}
