/*
 * Thumbnail cell for one page. It inflates a layout holding an image and a 1-based page label,
 * loads the page image through ImageLoader, and sizes itself at a 2:3 width-to-height ratio. While
 * attached, it listens for broadcast message 1025: it selects itself when the message's arg1
 * equals its page index and deselects otherwise, which switches the label background. setPageSize
 * must run before measuring. With the default zeros, the width works out as 0f / 0, which is NaN
 * and casts to 0, so the cell measures 0 by 0.
 */
package syrono.reader.view.browser;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.laudmagazine.LAUDMAG.R;

import syrono.reader.model.AppSettings;
import syrono.reader.model.Publication;
import syrono.reader.utility.MessageBroadcaster;

public class ThumbCell extends ViewGroup
{
    private Publication publication;

    private View cellView;
    private ImageView imageView;
    private TextView labelView;
    private int pageIndex;
    /**
     * Extra inset used only to shrink the child's measured width. It does not change the view's
     * own padding.
     */
    private int cellPadding = 0;
    private boolean selected = false;
    /**
     * Set together by setPageSize. availableWidth and columnCount are used when the height is not
     * fixed, and cellHeight when it is.
     */
    private int availableWidth, cellHeight, columnCount;
    private boolean fixedHeight;

    /**
     * Every attached cell receives the same broadcast, so exactly those cells whose index equals
     * arg1 end up selected and all the others are deselected.
     */
    private Handler updateHandler = new Handler()
    {
        @Override
        public void handleMessage(Message message)
        {
            super.handleMessage(message);

            switch (message.what)
            {
            case 1025:
                if (message.arg1 == pageIndex)
                {
                    setSelected(true);
                }
                else
                {
                    setSelected(false);
                }
                break;
            }
        }
    };

    public ThumbCell(Context context, Publication publication, int pageNumber)
    {
        super(context);
        this.publication = publication;
        pageIndex = pageNumber;
        buildViews();
    }

    @Override
    public boolean isSelected()
    {
        return selected;
    }

    @Override
    public void setSelected(boolean select)
    {
        selected = select;
        // The label background is the only sign of selection; unselected labels are transparent.
        if (isSelected())
        {
            labelView.setBackgroundColor(getContext().getResources().getColor(R.color.thumbbar_text_bg));
        }
        else
        {
            labelView.setBackgroundColor(Color.TRANSPARENT);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
    }

    /**
     * An overload taking one value, separate from View.setPadding. It only stores cellPadding for
     * onMeasure.
     */
    public void setPadding(int p)
    {
        cellPadding = p;
    }

    public int getPageIndex()
    {
        return pageIndex;
    }

    public void setPageSize(int width, int expectedHeight, int columns, boolean fixedHeight)
    {
        availableWidth = width;
        cellHeight = expectedHeight;
        this.fixedHeight = fixedHeight;
        columnCount = columns;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // The single child spans from the left padding to the measured width, at full measured
        // height.
        getChildAt(0).layout(getPaddingLeft(), 0, getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        MessageBroadcaster.getInstance().addHandler(updateHandler);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        MessageBroadcaster.getInstance().removeHandler(updateHandler);
    }

    public void buildViews()
    {
        // Inflated without attaching so the layout parameters come from the inflated layout, then
        // added as the only child that onLayout and onMeasure use.
        cellView = LayoutInflater.from(getContext()).inflate(R.layout.thumb_cell, this, false);
        addView(cellView);
        imageView = (ImageView) cellView.findViewById(R.id.image);
        labelView = (TextView) cellView.findViewById(R.id.label);
        labelView.setText(String.format("%d", pageIndex + 1));
        refreshImage();
    }

    public void refreshImage()
    {
        // Cancels the display still pending on this ImageView, so that a slower earlier load
        // cannot overwrite the image after a reindex.
        ImageLoader.getInstance().cancelDisplayTask(imageView);
        ImageLoader.getInstance().displayImage(publication.getPageImageUrl(pageIndex), imageView, AppSettings.createPlainImageOptions());
        // The tag holds the page index the image was requested for.
        imageView.setTag(Integer.valueOf(pageIndex));
        // Reapplies the selection colour, since refreshImage also runs after construction and
        // after reindexing.
        if (isSelected())
        {
            labelView.setBackgroundColor(getContext().getResources().getColor(R.color.thumbbar_text_bg));
        }
        else
        {
            labelView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public void setPageIndex(int p)
    {
        // Reloads the image and the 1-based label for the new index and reapplies the selection
        // colour.
        pageIndex = p;
        labelView.setText(String.format("%d", pageIndex + 1));
        refreshImage();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int w = 0, h = 0;
        int orientation = getResources().getConfiguration().orientation;

        if (fixedHeight)
        {
            h = cellHeight;
            // Fixed height sets the width to two thirds of it. For example, a height of 300 gives
            // a width of 200.
            w = (int) (h / 1.5);
        }
        else
        {
            // Otherwise the width is a column's share and the height is 1.5 times that. For
            // example, 1000 px over 4 columns gives 250 by 375.
            w = (int) ((float) availableWidth / columnCount);
            h = (int) (w * 1.5);
        }

        setMeasuredDimension(w, h);
        // Exact measure specs built by adding the mode to the size
        getChildAt(0).measure(getMeasuredWidth() + MeasureSpec.EXACTLY - getPaddingLeft() - cellPadding,
                getMeasuredHeight() + MeasureSpec.EXACTLY);
    }
}
