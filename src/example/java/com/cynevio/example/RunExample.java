package com.cynevio.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Starts the example Activity under Robolectric and prints its log lines */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

	@Test
	public void run() {
		Robolectric.buildActivity(ExampleActivity.class).setup();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ExampleActivity.TAG))
			System.out.println(item.tag + ": " + item.msg);
	}
}
