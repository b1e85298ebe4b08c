/*
 * Paints a link hotspot and, on a tap inside it, runs the link, switches to the highlight colour
 * and opacity, and returns to the normal look 200 ms later.
 */
package syrono.reader.view.browser;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Handler;

import syrono.reader.model.LinkHotspot;

public class FlashHotspot extends PageHotspot {

	private boolean active=true;

	@Override
	public void draw(Canvas canvas, Point size) {
		super.draw(canvas, size);
		drawRegion(active, canvas, size);
	}

	@Override
	public boolean onTap(PointF p) {
		if (containsPoint(p)) {

			active = false;
			getView().invalidate();
			
			((LinkHotspot) getHotspot()).execute();

			// The handler is tied to the calling thread's looper, so the restore runs on that
			// thread.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					active = true;
					getView().invalidate();
				}
			}, 200);

			return true;
		}
		return false;
	}
}
