/*
 * Worker thread that builds a report of report type 10 from the given type, title and content and,
 * depending on DeviceUtils.getReportMode, either submits it through CrashHandler.submitCrash or
 * saves it locally.
 */
package com.testin.agent.crash;

import com.testin.agent.data.CrashReport;
import com.testin.agent.util.CrashReportUtils;
import com.testin.agent.util.DeviceUtils;

/**
 * Description: 异常信息同步回传线程
 */
class CrashReportThread extends Thread {
	final CrashHandler owner;
	/**
	 * 异常类型
	 */
	private final int type;
	/**
	 * 异常名称
	 */
	private final String title;
	/**
	 *处理详情
	 */
	private final String content;

	/**
	 * 异常信息同步回传线程构造函数
	 * 
	 * @param crashHandler 异常信息处理类
	 * @param exceptionType 异常类型
	 * @param exceptionName 异常名字
	 * @param counterInfo 处理详情
	 */
	CrashReportThread(CrashHandler crashHandler,
			int exceptionType, String exceptionName, String counterInfo) {
		super();
		this.owner = crashHandler;
		this.type = exceptionType;
		this.title = exceptionName;
		this.content = counterInfo;
	}

	/**
	 * 回传或保存异常信息
	 */
	@Override
	public void run() {
		CrashReport report = CrashReportUtils
				.createReport(owner.context, type, 10,
						"", title, content);

		// 根据当前回传方式，直接回传或保存到本地
		switch (DeviceUtils.getReportMode(owner.context)) {
		case 0:
			owner.submitCrash(report);
		break;
		// In save mode, finally sets reportDone so a waiting sendCrashSync returns even if saving
		// throws; the default branch leaves reportDone unchanged.
		case 1:

			try {
				CrashReportUtils.saveReport(owner.context, report);
			} catch (Exception throwable) {
				CrashHandler.reportException(throwable);
			} finally {
				owner.reportDone = true;
			}

			break;
		default:
			break;
		}
		super.run();
	}
}
