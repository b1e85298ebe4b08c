package syrono.reader.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class DrawableUtil {
	/** Draws the drawable at its own size with every opaque pixel painted in the given colour. */
	public static Bitmap createTintedBitmap(Context context, int drawableRes, int color) {
		Drawable drawable = context.getResources().getDrawable(drawableRes, context.getTheme()).mutate();
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
		drawable.draw(canvas);
		return bitmap;
	}

	/** The tinted bitmap as a drawable with its bounds set, ready for setCompoundDrawables. */
	public static BitmapDrawable getTintedDrawable(Context context, int drawableRes, int color) {
		Bitmap bitmap = createTintedBitmap(context, drawableRes, color);
		BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
		drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		return drawable;
	}
}
