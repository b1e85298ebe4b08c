// Stand-in for the Testin crash SDK's com.testin.agent.util.NetworkUtils (SDK not available): network state and
// the crash server's URL.
package com.testin.agent.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
	/** Base URL of the crash server. */
	public static String server = "http://127.0.0.1:18080";

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static String getUrl(String path) {
		return server + path;
	}
}
