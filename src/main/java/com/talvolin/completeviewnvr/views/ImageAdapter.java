package com.talvolin.completeviewnvr.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

/**
 * The layout shapes of SelectLayoutActivity, one picture per shape. The pictures are drawn here
 * as grids of cells, rows by columns, in the order the activity maps positions.
 */
public class ImageAdapter extends BaseAdapter {
	/** Rows and columns: 1x2, 2x2, 3x2, 3x3, 4x4. */
	private static final int[][] SHAPES = { {1, 2}, {2, 2}, {3, 2}, {3, 3}, {4, 4} };

	private final Context context;

	public ImageAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return SHAPES.length;
	}

	@Override
	public Object getItem(int position) {
		return SHAPES[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int size = (int) (80 * context.getResources().getDisplayMetrics().density);
		ImageView imageView;
		if(convertView == null) {
			imageView = new ImageView(context);
			imageView.setLayoutParams(new GridView.LayoutParams(size, size));
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}
		else {
			imageView = (ImageView) convertView;
		}
		imageView.setImageBitmap(drawShape(SHAPES[position][0], SHAPES[position][1], size));
		return imageView;
	}

	/**
	 * A square picture of rows by cols cells, with a gap around each cell.
	 */
	private static Bitmap drawShape(int rows, int cols, int size) {
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setColor(Color.GRAY);
		float gap = size / 20f;
		float cellWidth = (float) size / cols;
		float cellHeight = (float) size / rows;
		for(int row = 0; row < rows; row++) {
			for(int col = 0; col < cols; col++) {
				canvas.drawRect(col * cellWidth + gap, row * cellHeight + gap,
						(col + 1) * cellWidth - gap, (row + 1) * cellHeight - gap, paint);
			}
		}
		return bitmap;
	}
}
