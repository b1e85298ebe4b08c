// Stand-in for the Testin crash SDK's com.testin.agent.util.DeviceUtils (SDK not available): network type and
// report mode.
package com.testin.agent.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class DeviceUtils {

	/** ConnectivityManager.TYPE_* of the active network, -1 if none. */
	public static int getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info == null ? -1 : info.getType();
	}

	/** 0 = submit now (network available), 1 = save for later. */
	public static int getReportMode(Context context) {
		return NetworkUtils.isNetworkAvailable(context) ? 0 : 1;
	}
}
