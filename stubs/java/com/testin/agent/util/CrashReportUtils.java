// Stand-in for the Testin crash SDK's com.testin.agent.util.CrashReportUtils (SDK not available): builds a
// report with device info, turns it into JSON and saves it in CrashDatabase.
package com.testin.agent.util;

import android.content.Context;
import android.os.Build;

import com.testin.agent.data.CrashDatabase;
import com.testin.agent.data.CrashReport;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashReportUtils {

	public static CrashReport createReport(Context context, int exceptionType, int reportType, String tag,
			String title, String content) {
		CrashReport report = new CrashReport();
		report.exceptionType = exceptionType;
		report.reportType = reportType;
		report.tag = tag;
		report.title = title;
		report.content = content;
		report.time = CrashUtils.timestamp;
		report.brand = Build.BRAND;
		report.model = Build.MODEL;
		report.osVersion = Build.VERSION.RELEASE;
		report.sdk = Build.VERSION.SDK_INT;
		report.packageName = context.getPackageName();
		try {
			report.appVersion = context.getPackageManager().getPackageInfo(report.packageName, 0).versionName;
		} catch (Exception e) {
			report.appVersion = "";
		}
		report.netType = DeviceUtils.getNetworkType(context);
		return report;
	}

	/** {"exceptionType","title","content","time"} */
	public static JSONObject toExceptionJson(CrashReport report) {
		JSONObject json = new JSONObject();
		try {
			json.put("exceptionType", report.exceptionType);
			json.put("title", report.title);
			json.put("content", report.content);
			json.put("time", report.time);
		} catch (JSONException e) {
			// keys are never null
		}
		return json;
	}

	/** the exception JSON plus "tag" and "device" */
	public static JSONObject toSubmitJson(CrashReport report) {
		JSONObject json = toExceptionJson(report);
		JSONObject device = new JSONObject();
		try {
			device.put("brand", report.brand);
			device.put("model", report.model);
			device.put("osVersion", report.osVersion);
			device.put("sdk", report.sdk);
			device.put("packageName", report.packageName);
			device.put("appVersion", report.appVersion);
			device.put("netType", report.netType);
			json.put("tag", report.tag);
			json.put("device", device);
		} catch (JSONException e) {
			// keys are never null
		}
		return json;
	}

	public static void saveReport(Context context, CrashReport report) {
		if (report.getReportType() == 11) {
			new CrashDatabase(context).save("exception", toExceptionJson(report).toString());
		} else {
			new CrashDatabase(context).save("submit", toSubmitJson(report).toString());
		}
	}
}
