/*
 * A GridView that can measure itself at full content height instead of scrolling internally. When
 * expanded is set, onMeasure measures with an effectively unlimited AT_MOST height and writes the
 * result into its layout params. When expanded is not set, it measures like a plain GridView.
 */
package syrono.reader.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class ExpandableHeightGridView extends GridView
{
	/**
	 * Defaults to false, so the grid behaves as a normal GridView until setExpanded(true) is
	 * called.
	 */
	boolean expanded = false;
	
	public ExpandableHeightGridView(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public ExpandableHeightGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public ExpandableHeightGridView(Context context)
	{
		super(context);
	}

	public boolean isExpanded()
	{
		return expanded;
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
        if (isExpanded())
        {
            // Measure with the largest possible height so all rows are laid out
            super.onMeasure(widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(View.MEASURED_SIZE_MASK, MeasureSpec.AT_MOST));
            // Writing the measured height into the layout params makes later layout passes keep
            // the full height. This requires the view to already have layout params.
            getLayoutParams().height = getMeasuredHeight();
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
	}
	
	/**
	 * Does not request a layout; the change applies on the next measure pass.
	 */
	public void setExpanded(boolean expanded)
	{
		this.expanded = expanded;
	}
}
