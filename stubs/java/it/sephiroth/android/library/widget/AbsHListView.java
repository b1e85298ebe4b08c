// Stand-in for it.sephiroth.android.library.widget.AbsHListView (HListView library, not available): the
// abstract base of the horizontal list, an AdapterView over a ListAdapter, with the item LayoutParams it accepts.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public abstract class AbsHListView extends AdapterView<ListAdapter> {

	/** Size of an item view in the list (pixels, or MATCH_PARENT / WRAP_CONTENT). */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}

	public AbsHListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
