// Stand-in for it.sephiroth.android.library.widget.AdapterView (HListView library, not available): the base of
// a view whose children come from an Adapter, with its item click and item selection listener types.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

public abstract class AdapterView<T extends Adapter> extends ViewGroup {

	public interface OnItemClickListener {
		void onItemClick(AdapterView<?> parent, View view, int position, long id);
	}

	public interface OnItemSelectedListener {
		void onItemSelected(AdapterView<?> parent, View view, int position, long id);

		void onNothingSelected(AdapterView<?> parent);
	}

	private OnItemClickListener onItemClickListener;
	private OnItemSelectedListener onItemSelectedListener;

	public AdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		onItemClickListener = listener;
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		onItemSelectedListener = listener;
	}

	/** Tells the click listener, if any, that the item view at position was tapped. */
	protected boolean performItemClick(View view, int position, long id) {
		if (onItemClickListener == null) return false;
		// Plays no click sound, unlike the library, which plays one before it calls the listener.
		onItemClickListener.onItemClick(this, view, position, id);
		return true;
	}

	/** Tells the selection listener, if any, which item became selected (view null: nothing). */
	protected void fireSelection(View view, int position, long id) {
		if (onItemSelectedListener == null) return;
		if (view == null) onItemSelectedListener.onNothingSelected(this);
		else onItemSelectedListener.onItemSelected(this, view, position, id);
	}
}
