/*
 * Describes a named grid of camera cells with an ordering index, and maps a camera count to the
 * smallest grid from a fixed set of sizes.
 */
package com.talvolin.completeviewnvr.utils;

import android.util.Pair;

public class CustomLayout implements Comparable<CustomLayout> {
    private String name;
    private int rows;
    private int cols;
    private int index;

	/** Layout identifier */
    private long layoutId;

    /**
     * Not allocated here; stays null until a caller assigns an array.
     */
    public CameraInfo[] cameraPositions;
    
    public CustomLayout(String name, int numRows, int numCols) {
    	this.name = name;
    	
    	// Only the constructor turns zero or negative sizes into 2; the setters store any value.
    	numRows = numRows <= 0 ? 2 : numRows; 
    	numCols = numCols <= 0 ? 2 : numCols;
    	rows = numRows;
    	cols = numCols;
    	// -1 until setIndex is called; compareTo orders layouts by ascending index.
    	index = -1;
    }

    @Override
    public String toString() {
        return name;
    }
    
    public long getLayoutId() {
    	return this.layoutId;
    }
    
    public void setLayoutId(long layoutId) {
    	this.layoutId = layoutId;
    }
    
    public String getName() {
    	return name;
    }
    
    public void setName(String name) {
    	this.name = name;
    }
    
    public int getNumRows() {
    	return rows;
    }
    
    public void setNumRows(int numRows) {
    	rows = numRows;
    }
    
    public int getNumCols() {
    	return cols;
    }
    
    public void setNumCols(int numCols) {
    	cols = numCols;
    }
    
    public int getIndex() {
    	return this.index;
    }
    
    public void setIndex(int index) {
    	this.index = index;
    }
    
	@Override
	public int compareTo(CustomLayout other) {
		if(this.index == other.getIndex())
			return 0;	//They are equal
		return this.index > other.getIndex() ? 1 : -1;
	}
	
	public static Pair<Integer,Integer> getMinimumSize(int numCameras) {
		int rows = 0;
		int cols = 0;
		
		// A count of zero or less fails this test but passes the next, so it gets 2 x 2. For
		// example, 5 gives 2 x 3, 9 gives 3 x 3, and anything above 9, such as 40, is capped at 4
		// x 4.
		if(numCameras > 0 && numCameras <= 2) {
			rows = 1;
			cols = 2;
		}
		else if(numCameras <= 4) {
			rows = 2;
			cols = 2;
		}
		else if(numCameras <= 6) {
			rows = 2;
			cols = 3;
		}
		else if(numCameras <= 9) {
			rows = 3;
			cols = 3;
		}
		else {
			rows = 4;
			cols = 4;
		}
		
		// Now return the size as a pair
		return new Pair<Integer,Integer>(rows, cols);
	}
}
