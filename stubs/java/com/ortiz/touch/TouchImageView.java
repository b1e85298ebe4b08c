// Stand-in for com.ortiz.touch.TouchImageView (TouchImageView library, not available): an ImageView with
// pinch zoom, double-tap zoom, drag panning and fling, written from its callers in syrono.reader.view.browser.
// The whole transform lives in the image matrix (ScaleType.MATRIX inside); getScaleType() reports the logical
// FIT_CENTER / CENTER_CROP fit. Subclasses hook in through handleTouch, onPageChanged, onShow and onHide.
package com.ortiz.touch;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.OverScroller;

public class TouchImageView extends ImageView {

	public enum State { NONE, DRAG, ZOOM, FLING, ANIMATE_ZOOM }

	private static final float MIN_SCALE = 1f, MAX_SCALE = 3f, DOUBLE_TAP_SCALE = 2f;

	private Matrix matrix;
	private State state = State.NONE;
	private ScaleType logicalType;
	private float scale = 1f, fitScale = 1f, transX, transY;
	private int lastDrawableWidth = -1, lastDrawableHeight = -1;
	private float downX, downY, lastX, lastY;
	private int touchSlop;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;
	private OverScroller scroller;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		matrix = new Matrix();
		if (logicalType == null) logicalType = ScaleType.FIT_CENTER;
		super.setScaleType(ScaleType.MATRIX);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		scroller = new OverScroller(context);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override public boolean onScaleBegin(ScaleGestureDetector detector) {
				state = State.ZOOM;
				return true;
			}
			@Override public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
			@Override public void onScaleEnd(ScaleGestureDetector detector) {
				settle();
			}
		});
		scaleDetector.setQuickScaleEnabled(false);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override public boolean onSingleTapConfirmed(MotionEvent e) {
				handleTouch(e);
				return true;
			}
			@Override public boolean onDoubleTap(MotionEvent e) {
				// A double tap at fitted size goes to 2 here, while the library's double tap goes
				// to its max zoom.
				if (state == State.NONE) animateZoom(scale > MIN_SCALE + 0.01f ? MIN_SCALE : DOUBLE_TAP_SCALE, e.getX(), e.getY());
				return true;
			}
			@Override public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				if (state == State.DRAG) fling(vx, vy);
				return true;
			}
		});
	}

	public State getState() { return state; }

	/** 1 = the fitted size. */
	public float getCurrentScale() { return scale; }

	/**
	 * Fixed at 3, whereas the library's max zoom can be changed with setMaxZoom.
	 */
	public float getMaxZoom() { return MAX_SCALE; }

	/** Displayed width of the image: fitted width times the current scale. */
	public float getImageWidth() {
		return getDrawable() == null ? 0 : getDrawable().getIntrinsicWidth() * fitScale * scale;
	}

	public float getImageHeight() {
		return getDrawable() == null ? 0 : getDrawable().getIntrinsicHeight() * fitScale * scale;
	}

	/** Called once per confirmed single tap. */
	protected void handleTouch(MotionEvent event) { }

	/** Called after a zoom, pan, fling or double-tap animation has settled. */
	protected void onPageChanged() { }

	/** Called when the view becomes the current page (by ExtendedViewPager). */
	protected void onShow() { }

	/** Called when the view stops being the current page (by ExtendedViewPager). */
	protected void onHide() { }

	@Override
	public void setScaleType(ScaleType type) {
		// Every type but MATRIX is kept, and all but CENTER_CROP are fitted like FIT_CENTER. The
		// library fits CENTER, CENTER_INSIDE and FIT_XY each its own way, and it throws
		// UnsupportedOperationException for FIT_START and FIT_END.
		if (type != ScaleType.MATRIX) logicalType = type;
		super.setScaleType(ScaleType.MATRIX);
		refit(true);
	}

	@Override
	public ScaleType getScaleType() { return logicalType; }

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		int w = drawable == null ? -1 : drawable.getIntrinsicWidth(), h = drawable == null ? -1 : drawable.getIntrinsicHeight();
		// Another intrinsic size is fitted anew; scale and offset are kept, so the same region stays in view.
		if (w != lastDrawableWidth || h != lastDrawableHeight) refit(lastDrawableWidth <= 0 || lastDrawableHeight <= 0);
		lastDrawableWidth = w;
		lastDrawableHeight = h;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		refit(true);
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		float w = getImageWidth();
		if (w <= getWidth() + 1) return false;
		return direction < 0 ? transX < -1 : transX > getWidth() - w + 1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (state == State.FLING) { scroller.forceFinished(true); state = State.NONE; }
			downX = lastX = x;
			downY = lastY = y;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			int remaining = event.getActionIndex() == 0 ? 1 : 0;
			lastX = event.getX(remaining);
			lastY = event.getY(remaining);
			break;
		case MotionEvent.ACTION_MOVE:
			if ((state == State.NONE || state == State.DRAG) && !scaleDetector.isInProgress()) {
				if (state == State.DRAG || Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop) {
					state = State.DRAG;
					transX += x - lastX;
					transY += y - lastY;
					apply();
				}
			}
			lastX = x;
			lastY = y;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (state == State.DRAG) settle();
			break;
		}
		return true;
	}

	private void settle() {
		state = State.NONE;
		invalidate();
		onPageChanged();
	}

	/** Computes the fit for the current view and drawable size; reset goes back to the fitted, centred image. */
	private void refit(boolean reset) {
		Drawable d = getDrawable();
		if (matrix == null || d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || getWidth() == 0 || getHeight() == 0)
			return;
		float sx = (float) getWidth() / d.getIntrinsicWidth(), sy = (float) getHeight() / d.getIntrinsicHeight();
		fitScale = logicalType == ScaleType.CENTER_CROP ? Math.max(sx, sy) : Math.min(sx, sy);
		if (reset) {
			scale = 1f;
			transX = (getWidth() - getImageWidth()) / 2;
			transY = (getHeight() - getImageHeight()) / 2;
		}
		apply();
	}

	/** Keeps the image within bounds (centred along a side smaller than the view) and sets the image matrix. */
	private void apply() {
		if (matrix == null || getDrawable() == null) return;
		float w = getImageWidth(), h = getImageHeight();
		transX = w <= getWidth() ? (getWidth() - w) / 2 : Math.max(getWidth() - w, Math.min(0, transX));
		transY = h <= getHeight() ? (getHeight() - h) / 2 : Math.max(getHeight() - h, Math.min(0, transY));
		matrix.setScale(fitScale * scale, fitScale * scale);
		matrix.postTranslate(transX, transY);
		setImageMatrix(matrix);
		invalidate();
	}

	private void zoomBy(float factor, float focusX, float focusY) {
		// A pinch is clamped hard to 1 to 3 here. The library lets a pinch go somewhat past its
		// min and max zoom and animates back when the gesture ends.
		float next = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * factor));
		factor = next / scale;
		scale = next;
		transX = focusX - (focusX - transX) * factor;
		transY = focusY - (focusY - transY) * factor;
		apply();
	}

	private void animateZoom(final float target, final float focusX, final float focusY) {
		final float start = scale;
		final long startTime = SystemClock.uptimeMillis();
		state = State.ANIMATE_ZOOM;
		postOnAnimation(new Runnable() {
			@Override public void run() {
				// This is a linear 250 ms step. The library's double-tap zoom takes 500 ms with
				// accelerate-decelerate easing, and it also slides the tapped point toward the
				// view's centre.
				float t = Math.min(1f, (SystemClock.uptimeMillis() - startTime) / 250f);
				zoomBy((start + (target - start) * t) / scale, focusX, focusY);
				if (t < 1f) postOnAnimation(this);
				else settle();
			}
		});
	}

	private void fling(float vx, float vy) {
		int minX = (int) Math.min(0, getWidth() - getImageWidth()), minY = (int) Math.min(0, getHeight() - getImageHeight());
		scroller.fling((int) transX, (int) transY, (int) vx, (int) vy, minX, 0, minY, 0);
		state = State.FLING;
		postOnAnimation(new Runnable() {
			@Override public void run() {
				if (state != State.FLING) return;
				if (scroller.computeScrollOffset()) {
					transX = scroller.getCurrX();
					transY = scroller.getCurrY();
					apply();
					postOnAnimation(this);
				} else settle();
			}
		});
	}
}
