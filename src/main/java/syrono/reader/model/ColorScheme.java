/*
 * Holds the app's shared colour values as static fields. initColors fills most of them from the
 * resources of AppSettings.context, so it must run after that context is set and before any field
 * but shadowColor is read. Until then those fields stay 0.
 */
package syrono.reader.model;

import android.content.Context;

import com.laudmagazine.LAUDMAG.R;

public class ColorScheme {
	public static int backgroundColor;
	public static int selectedColor;
	public static int toolbarColor;
	public static int bottomBarColor;
	public static int commonText;
	
	public static int bottomBarTextColor;
	public static int shadowColor = 0xA0AE9005;
	
	public static void initColors(){
		Context context = AppSettings.context;
		ColorScheme.backgroundColor = context.getResources().getColor(android.R.color.white);
		ColorScheme.toolbarColor = context.getResources().getColor(R.color.white);
		// This colour is a fixed ARGB literal rather than a resource, so it does not follow
		// resource overrides.
		ColorScheme.bottomBarColor = 0xFFDFDFDF;
		ColorScheme.bottomBarTextColor = context.getResources().getColor(R.color.lightgrey);
		ColorScheme.selectedColor = context.getResources().getColor(android.R.color.black);
		ColorScheme.commonText = context.getResources().getColor(R.color.commontext);
	}
}
