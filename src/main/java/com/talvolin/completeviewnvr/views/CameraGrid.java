/*
 * Places its children in a grid of equal cells, filled row by row from the top left inside the
 * padding. One dimension is fixed and the other is worked out from the child count at layout time.
 * By default the columns are fixed; after setNumRows the rows are fixed instead.
 */
package com.talvolin.completeviewnvr.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class CameraGrid extends ViewGroup {

    private int numColumns = 1;
    private int numRows = 1;
    /**
     * Chooses which dimension onLayout derives. Once it is true it is never cleared, so later
     * setNumColumns calls only trigger a layout in which the columns are computed again.
     */
    private boolean numRowsWasSet = false;
    
    public CameraGrid(Context context) {
        super(context);
    }

    public CameraGrid(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraGrid(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public int getNumColumns() {
        return numColumns;
    }
    public void setNumColumns(int numColumns) {
        if (numColumns < 1) {
            throw new IllegalArgumentException("numColumns must be at least 1");
        }
        if (numColumns != this.numColumns) {
            this.numColumns = numColumns;
            requestLayout();
        }
    }

    public int getNumRows() {
        return numRows;
    }
    public void setNumRows(int numRows) {
        if (numRows < 1) {
            throw new IllegalArgumentException("numRows must be at least 1");
        }
        // From here on, rows stay fixed and columns follow from the child count, even when the
        // count of rows is the one the grid already has.
        if (numRows != this.numRows || !numRowsWasSet) {
            this.numRows = numRows;
            this.numRowsWasSet = true;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the size from the spec whatever its mode, but never less than the suggested
        // minimum.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width = Math.max(widthSize, getSuggestedMinimumWidth());
        int height = Math.max(heightSize, getSuggestedMinimumHeight());

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = getChildCount();
        if (childCount > 0) {

            int innerWidth = r - l - getPaddingLeft() - getPaddingRight();
            int innerHeight = b - t - getPaddingBottom() - getPaddingTop();
            if (numRowsWasSet) {
            	// Ceiling division: with 5 children and 2 fixed rows, columns = (2+5-1)/2 = 3;
            	// with 2 fixed columns, rows = (2+5-1)/2 = 3.
            	numColumns = (numRows + childCount - 1) / numRows;
            } else {
                numRows = (numColumns + childCount - 1) / numColumns;
            }
            int leftEdge = getPaddingLeft();
            int topEdge = getPaddingTop();
            // Integer strides, so any leftover pixels at the right and bottom edges stay empty.
            int horizontalStride = innerWidth / numColumns;
            int verticalStride = innerHeight / numRows;
            
            for (int i = 0; i < childCount; ++i) {
                View child = getChildAt(i);
                // Row-major order: with 3 columns, child 4 goes to row 1, column 1.
                int row = i / numColumns;
                int column = i % numColumns;
                int left = leftEdge + (column * horizontalStride);
                int top = topEdge + (row * verticalStride);
                child.layout(
                        left,
                        top,
                        left + horizontalStride,
                        top + verticalStride);
            }
        }
    }

}
