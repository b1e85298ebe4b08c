// Stand-in for the Testin crash SDK's com.testin.agent.crash.CrashAsyncReportThread (SDK not available): the
// async twin of CrashReportThread; builds an "exception" report (type 11), then submits or saves it.
package com.testin.agent.crash;

import com.testin.agent.data.CrashReport;
import com.testin.agent.util.CrashReportUtils;
import com.testin.agent.util.DeviceUtils;

class CrashAsyncReportThread extends Thread {
	private final CrashHandler owner;
	private final int type;
	private final String title;
	private final String content;

	CrashAsyncReportThread(CrashHandler crashHandler, int exceptionType, String exceptionName, String counterInfo) {
		this.owner = crashHandler;
		this.type = exceptionType;
		this.title = exceptionName;
		this.content = counterInfo;
	}

	@Override
	public void run() {
		CrashReport report = CrashReportUtils.createReport(owner.context, type, 11, "", title, content);
		if (DeviceUtils.getReportMode(owner.context) == 0) {
			owner.submitCrash(report);
		} else {
			try {
				CrashReportUtils.saveReport(owner.context, report);
			} catch (Exception throwable) {
				CrashHandler.reportException(throwable);
			}
		}
	}
}
