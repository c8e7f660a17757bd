package com.talvolin.completeviewnvr.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.talvolin.completeviewnvr.utils.HTTPMultipartStreamer;

/**
 * Represents a security media view that renders MJPEG video.
 */
public class MJPEGSecurityMediaView extends BaseSecurityMediaView {

    // Variables
    private final Paint paint;

    /**
     * Constructs an MJPEG security media view with information about how to stream
     * the camera to display.
     * @param context The context.
     * @param handler The delegate for this view.
     * @param quality The quality value to stream at.
     * @param fps The frames per second to stream at.
     */
    public MJPEGSecurityMediaView(Context context, BaseSecurityMediaViewHandler handler, int quality, int fps) {
        super(context, handler, quality, fps);
        paint = new Paint();
    }

    public MJPEGSecurityMediaView(Context context) {
        super(context);
        paint = new Paint();
    }

    public MJPEGSecurityMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
    }

    @Override
    public void startVideo() {
        // Get the camera's stream URL and stream it!
        String request = m_camera.getStreamURL("video/x-motion-jpeg", m_dispHeight + "", m_dispWidth + "", m_fps, m_quality);
        // Playback replaces the live URL. Both URLs take height before width.
        if (m_isPlayback) {
            request = m_camera.getRecordedStreamURL("video/x-motion-jpeg", m_dispHeight + "", m_dispWidth + "", m_startDate, m_stopDate, m_fps, m_quality);
        }
        m_videoStreamer = new HTTPMultipartStreamer(m_camera.getServer(), request, this);
        m_videoStreamer.setBasicAuthString(m_camera.getAuthString());
        // Receives m_isPlayback, so the no-data timeout is turned on only for recorded streams.
        m_videoStreamer.setNoDataTimeout(m_isPlayback);
        m_videoStreamer.connect();

        // Note that the video is now streaming
        m_videoIsStreaming = true;
    }

    @Override
    public void doVideoRendering(byte[] frame) {
        // Render the frame if we have surface to render to
        Canvas c = null;
        // Frames that arrive before the surface is ready are dropped without being decoded.
        if (m_surfaceDone) {

            // A frame that fails to decode, or any other drawing error, is skipped here. A locked
            // canvas is still posted in finally.
            try {
                // Generate a bitmap from the raw byte data
                Bitmap b = BitmapFactory.decodeByteArray(frame, 0, frame.length);
                m_lastFrame = b;
                m_name = m_camera.getName();

                // Note that we rendered
                m_handler.didRenderAtTime(m_lastImageDate);

                // Prepare a canvas for rendering
                c = m_surfaceHolder.lockCanvas();
                // lockCanvas can return null. Then nothing is drawn or posted, but the bitmap is
                // still recycled.
                if (c != null) {
                    // Draw the background and camera name
                    drawBackgroundAndName(c);

                    // Prepare rect of where to draw
                    Rect dest = destRect(b.getWidth(), b.getHeight());

                    // Draw the scaled image
                    synchronized (m_surfaceHolder) {
                        // Save and restore keep the scale from outliving this one bitmap draw.
                        c.save();
                        // A focus of -1 on either axis scales about the origin. Otherwise it
                        // scales about the focus point.
                        if (m_focusY == -1 || m_focusX == -1) {
                            c.scale(m_scaleFactor, m_scaleFactor);
                        } else {
                            c.scale(m_scaleFactor, m_scaleFactor, m_focusX, m_focusY);
                        }
                        c.drawBitmap(b, null, dest, paint);
                        c.restore();
                    }
                }

                // Recycle the bitmap
                b.recycle();
            } catch (Exception e) {
                // Ignore
            } finally {
                // And post the drawing
                if (c != null) {
                    // Unlock only a canvas that was locked. Errors from posting are ignored so
                    // they don't leave this call.
                    try {
                        m_surfaceHolder.unlockCanvasAndPost(c);
                    } catch (IllegalArgumentException e) {
                        // Ignore
                    } catch (IllegalMonitorStateException e) {
                        // Ignore
                    }
                }
            }
        }
    }
}
