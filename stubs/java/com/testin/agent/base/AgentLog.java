// Stand-in for the Testin crash SDK's com.testin.agent.base.AgentLog (SDK not available): logs to logcat.
package com.testin.agent.base;

import android.util.Log;

public class AgentLog {

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}
}
