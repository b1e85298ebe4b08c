// Stand-in for the Testin crash SDK's com.testin.agent.util.CrashUtils (SDK not available): report time stamp
// and stack trace text.
package com.testin.agent.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashUtils {
	static long timestamp = System.currentTimeMillis();

	/** Sets the time of the next report; null = now. */
	public static void setTimestamp(Long time) {
		timestamp = time != null ? time : System.currentTimeMillis();
	}

	public static String getStackTrace(Throwable t) {
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
