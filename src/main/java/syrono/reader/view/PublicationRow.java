/*
 * Lays out publication cells side by side, bottom-aligned, with cellSpace pixels between
 * neighbours. onMeasure gives each cell an equal share of the width for numColumns columns and
 * takes the tallest cell as the row height; onLayout then places the cells from the left edge by
 * hand.
 */
package syrono.reader.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class PublicationRow extends LinearLayout {

    private int numColumns = 2;
    private int cellSpace = 10;
    /**
     * Only cells added through addCell are measured and placed by this class.
     */
    private ArrayList<PublicationCell> cells = new ArrayList<PublicationCell>();

    public PublicationRow(Context context) {
        super(context);
        this.setClipChildren(false);
    }

    public int getNumColumns() {
        return numColumns;
    }

    public void setNumColumns(int numColumns) {
        this.numColumns = numColumns;
    }

    public int getCellSpace() {
        return cellSpace;
    }

    public void setCellSpace(int cellSpace) {
        this.cellSpace = cellSpace;
    }

    public void addCell(PublicationCell cell) {
        cells.add(cell);
        this.addView(cell);
        this.setGravity(Gravity.BOTTOM);
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int cellLeft = 0;
        for (int i = 0; i < cells.size(); i++) {
            PublicationCell cell = cells.get(i);
            // The top is the row height minus the cell height, so shorter cells rest on the bottom
            // edge; no space is added after the last cell.
            int cellTop = bottom - top - cell.getMeasuredHeight();
            cell.layout(cellLeft, cellTop, cellLeft + cell.getMeasuredWidth(), cellTop + cell.getMeasuredHeight());
            if (i == cells.size() - 1) {
                cellLeft += cell.getMeasuredWidth();
            } else {
                cellLeft += cell.getMeasuredWidth() + cellSpace;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        float rowHeight = 0;
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight() - getPaddingLeft();

        // The share is computed for a full row even when fewer cells are present, so a partial
        // last row keeps the same card width; 720 px, space 10 and 2 columns give (720 - 10) / 2 =
        // 355.
        int cellWidth = (width - (cellSpace * (numColumns - 1))) / numColumns;
        for (int i = 0; i < cells.size(); i++) {
            PublicationCell cell = cells.get(i);
            cell.measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            float cellHeight = cell.getMeasuredHeight();
            if (cellHeight > rowHeight) {
                rowHeight = cellHeight;
            }
        }
        this.setMeasuredDimension(width, (int) rowHeight);
    }
}
