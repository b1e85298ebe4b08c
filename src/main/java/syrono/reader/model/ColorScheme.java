package syrono.reader.model;

import android.content.Context;

import com.laudmagazine.LAUDMAG.R;

public class ColorScheme {
	public static int androidWhite;
	public static int androidBlack;
	public static int appWhite;
	public static int background;
	public static int commonText;
	
	public static int lightGrey;
	public static int shadowColor = 0xA0AE9005;
	
	public static void initColors(){
		Context context = AppSettings.context;
		ColorScheme.androidWhite = context.getResources().getColor(android.R.color.white);
		ColorScheme.appWhite = context.getResources().getColor(R.color.white);
		ColorScheme.background = 0xFFDFDFDF;
		ColorScheme.lightGrey = context.getResources().getColor(R.color.lightgrey);
		ColorScheme.androidBlack = context.getResources().getColor(android.R.color.black);
		ColorScheme.commonText = context.getResources().getColor(R.color.commontext);
	}
}
