/*
 * Static helpers for aspect-preserving fitting and for converting sizes to pixels with the
 * context's display metrics.
 */
package syrono.reader.utility;

import android.content.Context;
import android.graphics.Point;
import android.util.TypedValue;

public class DisplayUtils
{
	/**
	 * Scales mainSize to touch the container on the tighter axis. For example, 200x100 in 100x100
	 * gives ratioX 2 and ratioY 1, so x=100 and y=50. A 100x200 main size takes the else branch
	 * instead and gives 50x100.
	 */
	public static Point fitInside(Point mainSize, Point containerSize)
	{
		Point ret;
		float ratioX = ((float)mainSize.x)/containerSize.x;
		float ratioY = ((float)mainSize.y)/containerSize.y;
		if (ratioX > ratioY)
		{
			int x = containerSize.x;
			int y = (int)(((float)mainSize.y/mainSize.x)*x);
			ret = new Point(x, y);
		} else
		{
			int y = containerSize.y;
			int x = (int)(((float)mainSize.x/mainSize.y)*y);
			ret = new Point(x, y);
		}
		return ret;
	}
	
	public static int toPixels(int px, Context context)
	{
		// COMPLEX_UNIT_PX returns the value unscaled, so this only truncates to int.
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, px, context.getResources().getDisplayMetrics());
	}

	public static int dpToPixels(int dp, Context context)
	{
		// Multiplies by display density; for example, 10 dp at density 2.0 gives 20 px.
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}
}
