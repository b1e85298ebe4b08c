// Stand-in for the Testin crash SDK's com.testin.agent.data.CrashReport (SDK not available): one crash report,
// built by CrashReportUtils.createReport.
package com.testin.agent.data;

public class CrashReport {
	public int exceptionType;
	/** 10 = submit, 11 = exception */
	public int reportType;
	public String tag;
	public String title;
	public String content;
	public long time;
	public String brand;
	public String model;
	public String osVersion;
	public int sdk;
	public String packageName;
	public String appVersion;
	public int netType;

	public int getReportType() {
		return reportType;
	}
}
