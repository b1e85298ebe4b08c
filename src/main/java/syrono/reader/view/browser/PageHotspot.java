/*
 * Wraps a model hotspot for display. It maps the hotspot's bounds in page pixels either to a
 * target size, to paint a filled rectangle, or to fractions of the page, for hit tests. The base
 * draw and onTap do nothing, so subclasses decide when to paint and how to answer taps.
 */
package syrono.reader.view.browser;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import syrono.reader.model.Hotspot;
import syrono.reader.model.PageEntry;

public class PageHotspot {

	/**
	 * Must be set before any drawing or hit test. The view is what subclasses invalidate after a
	 * state change.
	 */
	private Hotspot hotspot;
	private View view;

	public Hotspot getHotspot() {
		return hotspot;
	}

	public void setHotspot(Hotspot hotspot) {
		this.hotspot = hotspot;
	}

	public View getView() {
		return view;
	}

	public void setView(View view) {
		this.view = view;
	}

	/**
	 * Scales the hotspot bounds from its page's size to size. Example: left 300 on a
	 * 600-wide page at size.x 1800 gives 900.
	 */
	protected Rect getScreenRect(Point size) {

		int viewWidth = size.x;
		int viewHeight = size.y;

		Point pageSize = hotspot.getPublication().getPage(hotspot.getPage())
				.getSize();

		return new Rect((int) (((float) hotspot.getBounds().left / pageSize.x) * viewWidth), (int) (((float) hotspot
				.getBounds().top / pageSize.y)
				* viewHeight), (int) ((hotspot.getBounds().right / (float) pageSize.x) * viewWidth), (int) (((float) hotspot
				.getBounds().bottom / pageSize.y)
				* viewHeight));
	}

	protected void drawRegion(boolean opacityNormal, Canvas canvas, Point size) {

		// True picks the normal colour and opacity, false the highlight pair. Opacity is a
		// fraction, so 0.5 becomes alpha 127.
		double opacity = opacityNormal ? hotspot.getOpacityNormal() : hotspot.getOpacityHighlight();
		int rectColor = opacityNormal ? hotspot.getColorNormal() : hotspot.getColorHighlight();

		Rect rect = getScreenRect(size);

		Paint paint = new Paint();
		paint.setStyle(Style.FILL);
		paint.setColor(rectColor);
		// setColor also takes the alpha from the colour, so the opacity has to be applied after
		// it.
		paint.setAlpha((int) (opacity * 255));

		canvas.drawRect(rect, paint);
	}

	public void draw(Canvas canvas, Point size) {

	}
	
	/**
	 * Tests p in page fractions, as SpreadPageView.handleTouch supplies it. Bounds are divided the
	 * same way, so left 300 on a 600-wide page gives 0.5, and all four edges count as inside.
	 */
	protected boolean containsPoint(PointF p) {

		PageEntry page = hotspot.getPublication().getPage(hotspot.getPage());
		
		RectF rect = new RectF((float) (hotspot.getBounds().left)
				/ page.getSize().x, (float) (hotspot.getBounds().top)
				/ page.getSize().y, (float) (hotspot.getBounds().right)
				/ page.getSize().x, (float) (hotspot.getBounds().bottom)
				/ page.getSize().y);

		return p.x >= rect.left && p.x <= rect.right && p.y>=rect.top && p.y<=rect.bottom; 
	}
	
	/**
	 * The base never claims a tap, so callers go on to the next hotspot.
	 */
	public boolean onTap(PointF p) {

		return false;
	}
}
