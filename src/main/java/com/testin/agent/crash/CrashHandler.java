/*
 * Collects crash reports and either posts them to the /cpi/crash endpoint, together with any
 * record cached in the local crash database, or saves them locally when the network is down or the
 * post fails. uncaughtException and sendCrashSync start a CrashReportThread that calls back into
 * submitCrash, then spin until that worker sets the shared volatile reportDone flag.
 * sendCrashAsync starts a CrashAsyncReportThread instead and does not wait. reportException posts
 * failures of this reporting path as a separate sdkcatch message. getInstance must first receive a
 * usable Context.
 */
package com.testin.agent.crash;

import android.content.Context;
import android.text.TextUtils;

import com.testin.agent.base.AgentLog;
import com.testin.agent.data.CrashDatabase;
import com.testin.agent.data.CrashReport;
import com.testin.agent.model.CrashInfo;
import com.testin.agent.util.CrashReportUtils;
import com.testin.agent.util.CrashUtils;
import com.testin.agent.util.DeviceUtils;
import com.testin.agent.util.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Description:异常信息处理类<br>
 * 集同步，异步发送及保存信息功能
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * 上下文
	 */
	Context context;
	/**
	 * UncaughtExceptionHandler: The default exception handler
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;
	/**
	 * 异常信息处理类实例
	 */
	private static CrashHandler instance;
	/**
	 * 异常信息是否回传完成
	 */
	volatile boolean reportDone = false;
	/**
	 * 异常信息是否已回传
	 */
	boolean exceptionReported = false;

	/**
	 * Captures the default handler in place at construction time, so uncaughtException can pass
	 * the crash on to it after reporting.
	 */
	private CrashHandler(Context context) {
		this.context = context;
		initDefaultHandler();
	}

	/**
	 * 获取异常信息类实例
	 * 
	 * @param context
	 * @return CrashHandler
	 */
	public static  CrashHandler getInstance(Context context) {
		// Lazily creates the single instance; the Context passed on any later call is ignored.
		if (instance == null) {
			instance = new CrashHandler(context);
		}
		return instance;
	}

	/**
	 * 初始化异常处理句柄
	 */
	private void initDefaultHandler() {
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	/**
	 * 发送异常信息
	 */
	void submitCrash(CrashReport report) {

		CrashInfo crashInfo = new CrashInfo();
		// The database is opened before the network check so that any previously cached record can
		// go out in the same post as this one.
		CrashDatabase testinDb = new CrashDatabase(context);
		CrashInfo cachedCrashInfo = testinDb.getCachedCrashInfo();

		// Without a network the report is saved and reportDone is set here, because this return
		// comes before the try, so its finally block does not run, and a waiting sendCrashSync
		// would otherwise keep spinning.
		if (!NetworkUtils.isNetworkAvailable(context)) {// 如果当前网络连接不可用
			CrashReportUtils.saveReport(context, report);
			AgentLog.info("TesetinCrashHandler",
					"Current network is disconnected or disabled");
			reportDone = true;
			return;
		}

		// Report type 10 becomes a submit entry and 11 an exception entry; any other type leaves
		// crashInfo with no type or content set.
		switch (Integer.valueOf(report.getReportType())) {
		case 10:
			crashInfo.setType("submit");
			crashInfo.setContent(CrashReportUtils.toSubmitJson(report));
			break;
		case 11:
			crashInfo.setType("exception");
			crashInfo.setContent(CrashReportUtils.toExceptionJson(report));
			break;
		}

		// 添加原始数据
		JSONArray jsonArray = new JSONArray();

		// The new record goes first in the array and the cached record, if any, second.
		jsonArray.put(crashInfo.toJson());
		if (cachedCrashInfo != null) {
			jsonArray.put(cachedCrashInfo.toJson());
		}

		try {
			CrashUtils.setTimestamp(null);
			// 取得联网方式
			int netType = DeviceUtils.getNetworkType(context);
			String response = HttpSender.post(NetworkUtils.getUrl("/cpi/crash"),
					jsonArray.toString(), "submore", netType);
			// An empty response counts as failure: the report is saved and the cached record is
			// left alone, while finally still sets reportDone.
			if (TextUtils.isEmpty(response)) {
				CrashReportUtils.saveReport(context, report);
				return;
			}
			JSONObject resJson = new JSONObject(response);
			// The en field of the response decides the outcome: zero means accepted, so the cached
			// record that went out in this post is deleted; any other value saves the new report
			// and calls retainCached for the cached one.
			switch (resJson.getInt("en")) {
			case 0:
				if (cachedCrashInfo != null) {
					testinDb.deleteCached(-1);
				}
				break;
			default:
				CrashReportUtils.saveReport(context, report);
				if (cachedCrashInfo != null) {
					testinDb.retainCached(-1);
				}
				break;
			}
		} catch (Exception e) {
			// Any exception while posting or parsing saves the report and sends the exception
			// itself through reportException.
			CrashReportUtils.saveReport(context, report);
			reportException(e);
		} finally {
			// Runs on every path through the try, including the empty-response return, which
			// releases the wait loop in sendCrashSync.
			reportDone = true;
		}
	}
	
	/**
	 * 错误信息回传
	 * 
	 * @param e 异常
	 */
	public static void reportException(Exception e) {
		// Builds a JSON object whose et field holds the stack trace of e and posts it with the
		// sdkcatch tag; exceptions are only logged and not rethrown, so catch blocks elsewhere can
		// call this.
		try {
			// 创建被回传的SDK自身异常对象
			JSONObject jsonExceptionInfo = new JSONObject();
			jsonExceptionInfo.put("et", CrashUtils.getStackTrace(e));
			// 发送 提交的崩溃信息 并获取相应内容
			HttpSender.post(NetworkUtils.getUrl("/cpi/crash"),
					jsonExceptionInfo.toString(), "sdkcatch",
					30000);
		} catch (Exception throwable) {
			AgentLog.error("TesetinCrashHandler",
					"Exception: " + throwable.toString());
		}
	}

	/**
	 * 发送异常信息(同步)
	 * 
	 * @param exceptionType 异常类型
	 * @param exceptionName 异常名称
	 * @param counterInfo 补充说明:可以为空
	 */
	public void sendCrashSync(int exceptionType,
			String exceptionName, String counterInfo) {
		// With no Context nothing can be built or sent, so the problem is reported and the method
		// returns without waiting.
		if (context == null) {
			reportException(new Exception("mContext is null"));
			return;
		}
		CrashUtils.setTimestamp(null);
		// 启动线程回传异常信息
		new CrashReportThread(this, exceptionType, exceptionName,
				counterInfo).start();
		// 防止启动线程后，在回传信息没有完成前，线程被销毁
		while (reportDone == false) {
			try {
				Thread.sleep(1);
			} catch (Exception e) {
				reportException(e);
			}
		}
	}

	/**
	 * 发送异常信息(异步)
	 * 
	 * @param exceptionType 异常类型
	 * @param exceptionName 异常名称
	 * @param counterInfo 补充说明:可以为空
	 */
	public void sendCrashAsync(int exceptionType,
			String exceptionName, String counterInfo) {
		if (context == null) {
			return;
		} else if (exceptionReported) {
			AgentLog.error("TesetinCrashHandler", "Exception info is reported");
			return;
		} else {
			CrashUtils.setTimestamp(null);
			new CrashAsyncReportThread(
					this, exceptionType, exceptionName, counterInfo).start();
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Once a report has completed, a further uncaught exception kills the process at once,
		// without reporting again or calling the default handler.
		if (reportDone) {
			AgentLog.error("TesetinCrashHandler", "Crash info is reported");
			android.os.Process.killProcess(android.os.Process.myPid());
		} else {
			// Reports with type 0 and the stack trace as the name, blocking until the report is
			// done, then hands the crash to the previously installed handler.
			sendCrashSync(0, CrashUtils.getStackTrace(ex), "");
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
