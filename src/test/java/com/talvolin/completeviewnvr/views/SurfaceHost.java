package com.talvolin.completeviewnvr.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The host's part of a surface: Robolectric creates none, so this gives a media view a holder that
 * draws into a bitmap (the screen) and calls its SurfaceHolder callbacks as a device would.
 */
public class SurfaceHost implements SurfaceHolder {

	public final Bitmap screen;
	/** How many frames the view has posted to the screen. */
	public final AtomicInteger posted = new AtomicInteger();

	private SurfaceHost(int width, int height) {
		screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	/** Creates the surface of one media view. */
	public static SurfaceHost create(BaseSecurityMediaView view, int width, int height) {
		SurfaceHost host = new SurfaceHost(width, height);
		view.m_surfaceHolder = host;
		view.setEstimatedSize(width, height);
		view.surfaceCreated(host);
		view.surfaceChanged(host, 0, width, height);
		return host;
	}

	/** Creates the surface of every media view below root, adding each to hosts. */
	public static List<SurfaceHost> createAll(View root, int width, int height, List<SurfaceHost> hosts) {
		if (root instanceof BaseSecurityMediaView) {
			hosts.add(create((BaseSecurityMediaView) root, width, height));
		} else if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				createAll(((ViewGroup) root).getChildAt(i), width, height, hosts);
			}
		}
		return hosts;
	}

	@Override public Canvas lockCanvas() { return new Canvas(screen); }
	@Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
	@Override public void unlockCanvasAndPost(Canvas canvas) { posted.incrementAndGet(); }
	@Override public Rect getSurfaceFrame() { return new Rect(0, 0, screen.getWidth(), screen.getHeight()); }
	@Override public void addCallback(Callback callback) { }
	@Override public void removeCallback(Callback callback) { }
	@Override public boolean isCreating() { return false; }
	@Override public void setType(int type) { }
	@Override public void setFixedSize(int width, int height) { }
	@Override public void setSizeFromLayout() { }
	@Override public void setFormat(int format) { }
	@Override public void setKeepScreenOn(boolean screenOn) { }
	@Override public Surface getSurface() { return null; }
}
