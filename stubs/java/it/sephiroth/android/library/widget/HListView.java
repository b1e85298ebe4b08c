// Stand-in for it.sephiroth.android.library.widget.HListView (HListView library, not available): a horizontally
// scrolling list of adapter item views, sized by their LayoutParams. Only the visible items are children, in
// position order; items scrolled out are handed back to the adapter as convertView. A drag or fling scrolls
// it, and a tap on an item calls the item click listener.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayList;

public class HListView extends AbsHListView {

	private ListAdapter adapter;
	/**
	 * One pool serves every view type, so getView can be handed a recycled view of another
	 * getItemViewType, unlike the library, which keeps its scrap views per view type.
	 */
	private final ArrayList<View> scrap = new ArrayList<View>();
	private boolean dataChanged;
	private int firstPosition;
	private int pendingSelection = -1;
	private final OverScroller scroller;
	private VelocityTracker velocityTracker;
	private final int touchSlop, minFlingVelocity, maxFlingVelocity;
	private float downX, lastX;
	private boolean dragging;
	private int lastScrollerX;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override public void onChanged() {
			dataChanged = true;
			requestLayout();
		}
		@Override public void onInvalidated() {
			onChanged();
		}
	};

	private final Runnable scrollRunnable = new Runnable() {
		@Override public void run() {
			if (!scroller.computeScrollOffset()) return;
			int dx = scroller.getCurrX() - lastScrollerX;
			lastScrollerX = scroller.getCurrX();
			if (dx != 0 && !scrollItems(dx)) scroller.forceFinished(true);
			else postOnAnimation(this);
		}
	};

	public HListView(Context context, AttributeSet attrs) {
		// attrs only goes on to the superclass, so list attributes in XML, such as the library's
		// divider, are never read, and items sit edge to edge.
		super(context, attrs);
		ViewConfiguration config = ViewConfiguration.get(context);
		touchSlop = config.getScaledTouchSlop();
		minFlingVelocity = config.getScaledMinimumFlingVelocity();
		maxFlingVelocity = config.getScaledMaximumFlingVelocity();
		scroller = new OverScroller(context);
	}

	public void setAdapter(ListAdapter newAdapter) {
		if (adapter != null) adapter.unregisterDataSetObserver(observer);
		removeAllItems();
		scrap.clear();
		adapter = newAdapter;
		if (adapter != null) adapter.registerDataSetObserver(observer);
		firstPosition = 0;
		dataChanged = true;
		requestLayout();
	}

	public int getFirstVisiblePosition() {
		return firstPosition;
	}

	/** Selects position and puts its item at the left edge, as far as the list can scroll. */
	public void setSelection(int position) {
		scroller.forceFinished(true);
		removeAllItems();
		firstPosition = pendingSelection = Math.max(0, position);
		requestLayout();
	}

	/** Scrolls smoothly until the item at position (clamped to the list) is wholly in view. */
	public void smoothScrollToPosition(int position) {
		int count = adapter == null ? 0 : adapter.getCount();
		if (count == 0) return;
		position = Math.max(0, Math.min(count - 1, position));
		if (getChildCount() == 0) {
			firstPosition = position;
			requestLayout();
			return;
		}
		View first = getChildAt(0), last = getChildAt(getChildCount() - 1);
		int lastPosition = firstPosition + getChildCount() - 1, itemWidth = Math.max(1, first.getWidth()), distance;
		if (position < firstPosition || (position == firstPosition && first.getLeft() < 0))
			distance = first.getLeft() - (firstPosition - position) * itemWidth;
		else if (position > lastPosition || (position == lastPosition && last.getRight() > getWidth()))
			distance = last.getRight() - getWidth() + (position - lastPosition) * itemWidth;
		else
			return;
		scroller.forceFinished(true);
		lastScrollerX = 0;
		scroller.startScroll(0, 0, distance, 0, 400);
		postOnAnimation(scrollRunnable);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// No item is measured here, so a wrap_content size takes all the space offered, whereas
		// the library sizes a wrap_content list from its item views.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = adapter == null ? 0 : adapter.getCount();
		int start = getChildCount() > 0 ? Math.min(0, getChildAt(0).getLeft()) : 0;
		// Changed data is bound again; otherwise the current item views are only measured and placed again.
		if (dataChanged || firstPosition + getChildCount() > count) removeAllItems();
		dataChanged = false;
		if (count == 0 || getWidth() == 0 || getHeight() == 0) return;
		firstPosition = Math.min(firstPosition, count - 1);
		int x = start;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			measureItem(child);
			child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		if (getChildCount() == 0) addItem(firstPosition, start, true);
		fillGap();
		View last = getChildAt(getChildCount() - 1);
		if (firstPosition + getChildCount() >= count && last.getRight() < getWidth()) scrollItems(last.getRight() - getWidth());
		if (pendingSelection >= 0) {
			int position = Math.min(pendingSelection, count - 1), index = position - firstPosition;
			pendingSelection = -1;
			fireSelection(index >= 0 && index < getChildCount() ? getChildAt(index) : null, position, adapter.getItemId(position));
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = lastX = event.getX();
			dragging = !scroller.isFinished();
			scroller.forceFinished(true);
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - downX) > touchSlop) {
			dragging = true;
			lastX = event.getX();
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
		velocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = x;
			dragging = !scroller.isFinished();
			scroller.forceFinished(true);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.abs(x - downX) > touchSlop) {
				dragging = true;
				lastX = x;
			}
			if (dragging) {
				int dx = (int) (lastX - x);
				scrollItems(dx);
				lastX -= dx;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
				float velocity = velocityTracker.getXVelocity();
				if (Math.abs(velocity) > minFlingVelocity) {
					lastScrollerX = 0;
					scroller.fling(0, 0, (int) -velocity, 0, -1000000, 1000000, 0, 0);
					postOnAnimation(scrollRunnable);
				}
			} else {
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (x >= child.getLeft() && x < child.getRight()) {
						// The tap clicks without checking adapter.isEnabled(position) and has no
						// pressed state or long press, all of which the library handles before a
						// click.
						performItemClick(child, firstPosition + i, adapter.getItemId(firstPosition + i));
						break;
					}
				}
			}
			// fall through
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			velocityTracker.recycle();
			velocityTracker = null;
			break;
		}
		return true;
	}

	/** Moves the items left by dx pixels (right if negative) within the ends of the list; false if nothing moved. */
	private boolean scrollItems(int dx) {
		boolean moved = false;
		int maxStep = Math.max(1, getWidth() / 2);
		while (dx != 0 && getChildCount() > 0) {
			int step = Math.max(-maxStep, Math.min(maxStep, dx));
			View first = getChildAt(0), last = getChildAt(getChildCount() - 1);
			// Scrolling stops hard at either end, with none of the over-scroll or edge glow the
			// library shows when the list is dragged past an end.
			if (step > 0 && firstPosition + getChildCount() >= adapter.getCount()) step = Math.min(step, Math.max(0, last.getRight() - getWidth()));
			if (step < 0 && firstPosition == 0) step = Math.max(step, Math.min(0, first.getLeft()));
			if (step == 0) break;
			for (int i = 0; i < getChildCount(); i++) getChildAt(i).offsetLeftAndRight(-step);
			fillGap();
			dx -= step;
			moved = true;
		}
		if (moved) invalidate();
		return moved;
	}

	/** Adds the items that came into view on either side and recycles those that left it. */
	private void fillGap() {
		int count = adapter.getCount();
		while (firstPosition + getChildCount() < count && getChildAt(getChildCount() - 1).getRight() < getWidth())
			addItem(firstPosition + getChildCount(), getChildAt(getChildCount() - 1).getRight(), true);
		while (firstPosition > 0 && getChildAt(0).getLeft() > 0)
			addItem(--firstPosition, getChildAt(0).getLeft(), false);
		while (getChildCount() > 1 && getChildAt(0).getRight() <= 0) {
			recycle(0);
			firstPosition++;
		}
		while (getChildCount() > 1 && getChildAt(getChildCount() - 1).getLeft() >= getWidth())
			recycle(getChildCount() - 1);
	}

	/** Gets the item view for position from the adapter and places it with its left (atEnd) or right edge at edge. */
	private View addItem(int position, int edge, boolean atEnd) {
		View child = adapter.getView(position, scrap.isEmpty() ? null : scrap.remove(scrap.size() - 1), this);
		ViewGroup.LayoutParams params = child.getLayoutParams();
		addViewInLayout(child, atEnd ? -1 : 0, params != null ? params : generateDefaultLayoutParams(), true);
		measureItem(child);
		int left = atEnd ? edge : edge - child.getMeasuredWidth();
		child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
		return child;
	}

	private void measureItem(View child) {
		ViewGroup.LayoutParams params = child.getLayoutParams();
		int width = params.width >= 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
				: params.width == LayoutParams.MATCH_PARENT ? MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int height = MeasureSpec.makeMeasureSpec(Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom()), MeasureSpec.EXACTLY);
		child.measure(width, getChildMeasureSpec(height, 0, params.height));
	}

	private void recycle(int index) {
		View child = getChildAt(index);
		removeViewInLayout(child);
		scrap.add(child);
	}

	private void removeAllItems() {
		while (getChildCount() > 0) recycle(getChildCount() - 1);
	}
}
