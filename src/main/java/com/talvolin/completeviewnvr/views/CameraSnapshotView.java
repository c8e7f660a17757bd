/*
 * Renders a static camera snapshot under a 30-pixel title bar that holds the camera name. The bar
 * is grey, or green when the public selected flag is set. On each draw the image is fitted to the
 * view with its aspect ratio kept and pushed below the bar.
 */
package com.talvolin.completeviewnvr.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class CameraSnapshotView extends ImageView {

	/**
	 * Read only in onDraw, so changing it shows only after the next redraw.
	 */
	public boolean selected = false;
	private String paintName = "No Camera";
	private final Paint overlayPaint = new Paint();
	private final int overlayTextColor;

	public CameraSnapshotView(Context context) {
		super(context);
		overlayPaint.setTextAlign(Paint.Align.LEFT);
		overlayPaint.setTextSize(22);
		overlayPaint.setTypeface(Typeface.DEFAULT);
		overlayTextColor = Color.WHITE;
	}
	public String getCameraName() {
		return this.paintName;
	}
	public void setCameraName(String cameraName) {
		this.paintName = cameraName;
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		// The title bar is rebuilt on every draw because both the selection and the width can
		// change between draws.
		Rect destRect = new Rect(0,0,getWidth(),30);
		LinearGradient gradient;
		if(!selected) {
			gradient = new LinearGradient(getWidth()/2,0,getWidth()/2,30,0xFFCCCCCC,0xFF000000,Shader.TileMode.CLAMP);
		}
		else {
			gradient = new LinearGradient(getWidth()/2,0,getWidth()/2,30,0xFF00FF00,0xFF000000,Shader.TileMode.CLAMP);
		}
		overlayPaint.setShader(gradient);
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), 30, Bitmap.Config.ARGB_8888);
		Canvas tempCanvas = new Canvas(bitmap);
		tempCanvas.drawRect(new Rect(0,0,getWidth(),30), overlayPaint);	
		
		canvas.drawColor(Color.BLACK);
		canvas.drawBitmap(bitmap, null, destRect, overlayPaint);
		overlayPaint.setShader(null);
		overlayPaint.setColor(overlayTextColor);
		canvas.drawText(this.paintName, 5, 20, overlayPaint);
		Drawable d = this.getDrawable();
		if(d!=null) {
			// The drawable is rendered to a bitmap at its intrinsic size, then scaled into the
			// fitted rect.
			bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			tempCanvas = new Canvas(bitmap);
			d.setBounds(0, 0, tempCanvas.getWidth(), tempCanvas.getHeight());
			d.draw(tempCanvas);
			
			int bmw = d.getMinimumWidth();
			int bmh = d.getMinimumHeight();
			// Same aspect fit as mode 4 of BaseSecurityMediaView.destRect. For a 400x300 view and
			// a 320x240 image, it fills 400x300 at (0,0), the offset is 30, and the rect is (15,
			// 30, 385, 300).
			float bmasp = (float)bmw/(float)bmh;
			bmw = this.getWidth();
			bmh = (int)(this.getWidth()/bmasp);
			if(bmh>this.getHeight()) {
				bmh = this.getHeight();
				bmw = (int)(this.getHeight()*bmasp);
			}
			int tempx = this.getWidth()/2 - bmw/2;
			int tempy = this.getHeight()/2 - bmh/2;
			
			// keep the image below the 30px title bar
			int offset = 0;
			if(tempy<30)
				offset=30-tempy;
			
			Rect rect = new Rect(tempx+offset/2,tempy+offset,bmw+tempx-(offset/2),bmh+tempy);
			canvas.drawBitmap(bitmap, null, rect, null);
		}
	}
}
