/*
 * Wraps Build fields for OS release, brand, serial and model, plus the app's own version name. The
 * context is used only to look up the app version through the package manager.
 */
package syrono.reader.utility;

import android.content.Context;
import android.os.Build;

public class DeviceInfo
{
	private Context context;

	public DeviceInfo(Context context)
	{
		super();
		this.context = context;
	}
	
	public String getReleaseVersion()
	{
		return Build.VERSION.RELEASE;
	}
	
	public String getBrand()
	{
		return Build.BRAND;
	}
	
	public String getSerial()
	{
		return Build.SERIAL;
	}
	
	public String getModel()
	{
		return Build.MODEL;
	}
	
	/**
	 * Any lookup failure is caught and ignores the cause, so callers get an empty string rather
	 * than an exception.
	 */
	public String getAppVersionName()
	{
		String ret = "";
        try {
            ret = this.context.getPackageManager().
            		getPackageInfo(this.context.getPackageName(), 0).versionName;
        } catch (Exception e) { }
        
        return ret;
	}
}
