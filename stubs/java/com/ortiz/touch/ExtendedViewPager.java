// Stand-in for com.ortiz.touch.ExtendedViewPager (TouchImageView library, not available): a ViewPager that
// leaves a drag to a zoomed TouchImageView that can still pan that way, and tells the TouchImageView(s) of
// the current page that they are shown (onShow) and those of the page that stops being current (onHide).
// The current page is the view tagged "pageview_<current item>", as the pager's adapter tags its pages.
package com.ortiz.touch;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ExtendedViewPager extends ViewPager {

	private View shownPage;

	public ExtendedViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Added beside the listener the owner sets with setOnPageChangeListener, so both are told.
		addOnPageChangeListener(new SimpleOnPageChangeListener() {
			@Override public void onPageSelected(int position) {
				updateShownPage();
			}
		});
	}

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		if (v instanceof TouchImageView) return v.canScrollHorizontally(-dx);
		return super.canScroll(v, checkV, dx, x, y);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Pages are created during layout, and a jump with setCurrentItem selects before its page exists.
		updateShownPage();
	}

	private void updateShownPage() {
		View current = findViewWithTag("pageview_" + getCurrentItem());
		if (current == shownPage) return;
		if (shownPage != null) notifyPage(shownPage, false);
		shownPage = current;
		if (current != null) notifyPage(current, true);
	}

	private static void notifyPage(View view, boolean show) {
		if (view instanceof TouchImageView) {
			if (show) ((TouchImageView) view).onShow();
			else ((TouchImageView) view).onHide();
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) notifyPage(((ViewGroup) view).getChildAt(i), show);
		}
	}
}
