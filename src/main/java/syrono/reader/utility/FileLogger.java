/*
 * Appends timestamped lines to a per-day file in the app's external Downloads folder and can also
 * echo them to logcat. All state is static. log opens the file on first use and again whenever the
 * date string changes, closing the previous writer. The context comes from AppSettings.context
 * when none is set.
 */
package syrono.reader.utility;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import syrono.reader.model.AppSettings;

public class FileLogger
{
	private static Context context = null;
	private static PrintWriter writer = null;
	private static String currentDate = "";

	/**
	 * Returns false without touching the writer when external storage is not mounted. In that case
	 * any earlier writer stays open and log keeps writing to the previous day's file.
	 */
	private static boolean openLogFile() throws IOException
	{
		if (context == null)
			context = AppSettings.context;

		boolean result = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			File dir = context.getExternalFilesDir(
					Environment.DIRECTORY_DOWNLOADS);
			Date now = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd");
			// Updated before the file opens, so log will not retry until the date string changes
			// again, even if opening fails later.
			currentDate = sdf.format(now);
			
            File logFile = new File(dir.getAbsolutePath()+ File.separator+"v3c_" + currentDate + ".log");
            if (logFile.exists() == false)
        	{
        		logFile.createNewFile();
        	}
            
            if (writer != null)
            	writer.close();
    		// Opens in append mode, so restarts on the same day add to the existing file.
    		writer = new PrintWriter(new FileWriter(logFile, true));
			result = true;
		}

		return result;
	}
	
	public static void log(String fmt, Object... args)
	{
		try
		{
			Date now = new Date();
			String today = new SimpleDateFormat("yyyy_MM_dd").format(now);
			if (writer == null || currentDate.equals(today) == false)
				openLogFile();
			
			if (writer != null)
			{
				DateFormat df = DateFormat.getDateTimeInstance();
				// Lines look like "<date time>(<thread id>): <text>". String.format runs only when
				// args are given, so a message containing '%' with no args is written literally.
				String message = df.format(now)+"("+Thread.currentThread().getId()+"): "+(args.length > 0 ? String.format(fmt, args) : fmt);
				writer.println(message);
				// Each line is flushed at once so it reaches the file immediately.
				writer.flush();
			}
		} catch (Exception ex)
		{
		}
	}
	
	public static void logTagged(String tag, String fmt, Object... args)
	{
		log(fmt, args);
		Log.v(tag, args.length > 0 ? String.format(fmt, args) : fmt);
	}

	
	public static void logObject(Object obj, String fmt, Object... args)
	{
		// obj must be non-null; its class name becomes the logcat tag.
		String tag = obj.getClass().getName();
		log(fmt, args);
		Log.v(tag, args.length > 0 ? String.format(fmt, args) : fmt);
	}
}
