/*
 * Shows publications in a grid. Once a filter is set, the grid measures itself to the full height
 * of all its rows, estimated from thumbnail aspect ratios, rather than to the height it is given.
 */
package syrono.reader.view;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import com.laudmagazine.LAUDMAG.R;

import syrono.reader.model.PublicationFilter;

public class PublicationGridView extends GridView {
    /**
     * Items per row for the height estimate, kept separately from GridView's own column count.
     */
    private int publicationColumns = 2;
    private PublicationFilter filter;

    public PublicationGridView(Context context) {
        super(context);
    }

    public PublicationGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PublicationGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public int getPublicationColumns()
    {
        return publicationColumns;
    }

    public void setPublicationColumns(int amount)
    {
        publicationColumns = amount;
    }

    public PublicationFilter getFilter() {
        return filter;
    }

    public void setFilter(PublicationFilter filter) {
        this.filter = filter;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Without a filter, normal GridView measuring is used.
        if(filter == null)
            super.onMeasure( widthMeasureSpec, heightMeasureSpec );
        else
        {
            //the size really doesn't matter since we're going to set the view height to be the "full" height of the list
            int expandSpec = MeasureSpec.makeMeasureSpec(View.MEASURED_SIZE_MASK, MeasureSpec.AT_MOST);
            int width = MeasureSpec.getSize(widthMeasureSpec);
            super.onMeasure( widthMeasureSpec, expandSpec );

            // w is the grid's column width, estimated on older platforms as width / numColumns.
            // Each item then gets w / publicationColumns of it, using integer division.
            int w;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                w = getColumnWidth();
            else
                w = width / getNumColumns();
            float cellHeight = 0;
            int h = 0;
            int n = 0;
            for(int i = 0;i<filter.getPublications().size(); i++)
            {
                Point size = filter.getPublications().get(i).getThumbSize();
                // Item height is the thumb's aspect ratio times the item width plus the info
                // strip. For example, w 600 with 2 columns and a 200x300 thumb gives 1.5 × 300 =
                // 450 plus the info size.
                float itemHeight = (((float)size.y / size.x) * (w / getPublicationColumns())) + (int)getResources().getDimension(R.dimen.publication_cell_infosize);
                if(itemHeight > cellHeight)
                    cellHeight = itemHeight;

                n++;
                // A row closes every publicationColumns items. It adds its tallest item and, on
                // Jelly Bean and later, the vertical spacing; the float is truncated when added to
                // h.
                if(n >= getPublicationColumns())
                {
                    h += cellHeight;
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        h += getVerticalSpacing();
                    n = 0;
                    cellHeight = 0;
                }
            }
            // Adds the last partial row; when the items fill the rows exactly, cellHeight is
            // already 0. For example, 3 items in 2 columns give one full row plus a single-item
            // row.
            h += cellHeight;

            setMeasuredDimension(getMeasuredWidth(), h);
        }
    }
}
