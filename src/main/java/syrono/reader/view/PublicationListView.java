/*
 * Lists publications as a vertical grid of rows, each row a PublicationRow holding a fixed number
 * of PublicationCell cards. The grid itself has one column; the adapter turns the filter's
 * publication list into rows of columns cells each, and refresh reapplies the filter before
 * notifying the adapter. Delete mode is kept in a field and pushed to attached cells, while a tap
 * on a cell's delete button is forwarded to the select listener.
 */
package syrono.reader.view;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.laudmagazine.LAUDMAG.R;
import syrono.reader.model.AppSettings;
import syrono.reader.model.Publication;
import syrono.reader.model.PublicationFilter;

import java.util.ArrayList;

public class PublicationListView extends LinearLayout implements PublicationCell.DeleteListener {
    public interface PublicationSelectListener {
        public void onSelect(Publication publication);
    }

    private PublicationGridView gridView;
    private PublicationAdapter adapter;
    private PublicationFilter filter;
    /**
     * On tablets the column count is the screen width in dp divided by this value; other layouts
     * keep the default of 2.
     */
    private final int columnWidth = 180;
    private int columns = 2;

    private PublicationSelectListener selectListener;

    public PublicationSelectListener getListViewListener() {
        return selectListener;
    }

    public void setListViewListener(PublicationSelectListener listener) {
        this.selectListener = listener;
    }

    public PublicationFilter getFilter() {
        return filter;
    }

    public void setFilter(PublicationFilter f) {
        filter = f;
        gridView.setFilter(f);
    }

    public PublicationListView(Context context, PublicationFilter filter) {
        super(context);
        this.filter = filter;
        setup();
    }

    private void setup(){
        // The filter is applied before the adapter and grid exist, so the first row count already
        // sees the filtered list.
        filter.applyFilter();
        adapter = new PublicationAdapter(getContext());
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.publication_list, this, true);
        if (AppSettings.isTabletLayout()) {
            // A 900 dp wide screen gives 900 / 180 = 5 columns; integer division drops the
            // remainder.
            columns = getContext().getResources().getConfiguration().screenWidthDp / columnWidth ;
        }
        gridView = (PublicationGridView)view.findViewById(R.id.gridview);
        gridView.setAdapter(adapter);
        gridView.setFilter(filter);
        gridView.setPublicationColumns(columns);
        // The grid shows one item per line because each item is already a full row; the
        // publication column count reaches the grid separately through setPublicationColumns.
        gridView.setNumColumns(1);
        gridView.setFocusable(false);
        gridView.setFocusableInTouchMode(false);
        gridView.setHorizontalSpacing(0);
        gridView.setVerticalSpacing(0);
        // Turning off clipping here and in the rows lets cells draw outside their bounds, as the
        // rotated wobble does.
        gridView.setClipToPadding(false);
        gridView.setClipChildren(false);
        this.setClipChildren(false);
    }

    public void updateColumns(Configuration configuration) {
        // Only a change in the computed count rebuilds the rows; going from 900 dp to 600 dp
        // changes 5 columns to 3 and triggers refresh.
        int cols = configuration.screenWidthDp / columnWidth;
        if (cols != columns) {
            columns = cols;
            gridView.setPublicationColumns(columns);
            refresh();
        }
    }

    private boolean deleteMode = false;

    @Override
    public void onDelete(PublicationCell cell) {
       // The tapped cell's publication is passed to onSelect, so the select listener must be set
       // before delete mode is used.
       selectListener.onSelect(cell.getPublication());
    }

    public class PublicationAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<Integer> positions = new ArrayList<Integer>();

        public PublicationAdapter(Context c) {
            this.context = c;
        }
        public int getCount() {
            // The row count is publications over columns rounded up: 5 publications in 2 columns
            // give 2 rows plus 1 for the remainder, so 3.
            int count = filter.getPublications().size() / columns;
            if ((filter.getPublications().size() % columns) > 0)
                count++;
            return count;
        }
        public Object getItem(int position) {
            return position;
        }
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View v, ViewGroup p) {
            // A fresh row is always built; the recycled view is not reused.
            PublicationRow row = new PublicationRow(context);
            row.setFocusable(false);
            row.setFocusableInTouchMode(false);
            row.setNumColumns(columns);
            row.setCellSpace(0);
            // Fill the row with the publications that belong to this position.
            int startIndex =  position * columns;
            // Row 2 with 2 columns covers indexes 4 and 5; with 5 publications only index 4
            // exists, so the last row holds one cell.
            for (int i = startIndex; i < (columns) + startIndex; i++) {
                if (i < filter.getPublications().size()) {
                    PublicationCell cell = new PublicationCell(context);
                    cell.setPublication(filter.getPublications().get(i));
                    cell.setListener(PublicationListView.this);
                    row.addCell(cell);
                    // New rows pick up delete mode from the deleteMode field, since setDeleteMode only
                    // reaches rows that are currently attached.
                    if (deleteMode) {
                        cell.setDeleteMode(true);
                    }
                }
            }
            return row;
        }
    }

    public void refresh() {
        filter.applyFilter();
        adapter.notifyDataSetChanged();
    }

    public void setDeleteMode(boolean deleteMode) {
        this.deleteMode = deleteMode;
        for (int i = 0; i < gridView.getChildCount(); i++) {
            // Each grid child is cast to PublicationRow and each of its children to
            // PublicationCell, which holds because getView builds rows only from cells added
            // through addCell.
            PublicationRow row = (PublicationRow)gridView.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                PublicationCell cell = (PublicationCell)row.getChildAt(j);
                cell.setDeleteMode(deleteMode);
            }
        }
    }
}
