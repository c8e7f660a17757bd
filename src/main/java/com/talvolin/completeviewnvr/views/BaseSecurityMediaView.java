/*
 * Shows one camera's live or recorded stream on a SurfaceView and draws a 30-pixel title bar
 * holding the camera name and, for audio cameras, a speaker icon. It acts as the callback for
 * HTTPMultipartStreamer: main response headers set up the session cookie, connection id and audio
 * track, and each multipart body goes by streamer to the subclass's doVideoRendering or to the
 * mu-law audio path. Drawing runs only while the surface exists. The title bitmap is sized from
 * m_dispWidth when surfaceCreated runs, so a width must already be known then. The stream cookie
 * is kept in a static field on TouchViewMobile, so every view shares it.
 */
package com.talvolin.completeviewnvr.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.amagtechnology.touchviewmobile.R;
import com.talvolin.completeviewnvr.utils.Camera;
import com.talvolin.completeviewnvr.utils.HTTPMultipartStreamer;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;

import java.util.HashMap;

public abstract class BaseSecurityMediaView extends SurfaceView implements
		SurfaceHolder.Callback, HTTPMultipartStreamer.HTTPMultipartStreamerHandler {
	protected BaseSecurityMediaViewHandler m_handler;
	protected Camera m_camera;
	/**
	 * Drawn in the title bar; encounteredError puts this same text back.
	 */
	protected String m_name = "Connecting...";

	protected String m_startDate, m_stopDate;

	/**
	 * m_displayMode selects how destRect places a frame: 1 is native size centred, 4 is aspect
	 * fit, 8 is stretched; init sets 4.
	 */
	protected int m_displayMode, m_fps, m_quality;

	protected boolean m_videoIsStreaming=false,m_audioIsStreaming=false;
	/**
	 * Stays -1 until the video streamer's main response carries a non-empty Connection-ID header.
	 */
	protected int m_connectionId;
	protected String m_lastImageDate;
	protected HTTPMultipartStreamer m_videoStreamer;
	private HTTPMultipartStreamer m_audioStreamer;
	private AudioTrack m_audioTrack;
	protected boolean m_clipHasAudio=false;

	protected Bitmap m_lastFrame;
	protected boolean m_isPlayback;
	protected float m_scaleFactor= 1;
	protected float m_focusX = -1, m_focusY = -1;
	private int m_cameraStatus;
	private Bitmap m_titleBitmap, m_speakerEnabled, m_speakerDisabled; 
	private Rect m_titleBarRect, m_speakerRect;
	protected SurfaceHolder m_surfaceHolder;
	protected Paint m_overlayPaint;
	/**
	 * True only between surfaceCreated and surfaceDestroyed; both draw methods return at once
	 * while it is false, so they never lock a canvas on a surface that is gone.
	 */
	protected boolean m_surfaceDone=false;
	/**
	 * Zero until setEstimatedSize or surfaceChanged fills them in; surfaceCreated uses the width
	 * for the title bar, and destRect uses both.
	 */
	protected int m_dispWidth=0, m_dispHeight=0;
	
	public BaseSecurityMediaView(Context context) {
		super(context);
		init();
	}
	
	public BaseSecurityMediaView(Context context, AttributeSet attrs){
		super(context, attrs);
		init();
	}
	
	public BaseSecurityMediaView(Context context, BaseSecurityMediaViewHandler handler, final int quality, final int fps){
		super(context);

		this.m_handler = handler;
		this.m_quality = quality;
		this.m_fps = fps;
		init();
	}
	
	private void init(){
		m_isPlayback = false;
		m_surfaceHolder = getHolder();
		m_surfaceHolder.addCallback(this);
		setFocusable(true);

		m_overlayPaint = new Paint();
		m_overlayPaint.setTextAlign(Paint.Align.LEFT);
		m_overlayPaint.setTextSize(22);
		m_overlayPaint.setTypeface(Typeface.DEFAULT);
		m_overlayPaint.setDither(true);
		m_displayMode = 4;
		m_connectionId = -1;
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		m_surfaceDone = true;
		// The grey-to-black gradient is rendered once into a bitmap at the current width, and each
		// later draw copies that bitmap into the title bar.
		m_titleBarRect = new Rect(0,0,m_dispWidth,30);
		LinearGradient gradient = new LinearGradient(m_dispWidth/2,0,m_dispWidth/2,30,0xFFCCCCCC,0xFF000000,Shader.TileMode.CLAMP);
		m_overlayPaint.setShader(gradient);		
		m_titleBitmap = Bitmap.createBitmap(m_dispWidth, 30, Bitmap.Config.ARGB_8888);
		Canvas tempCanvas = new Canvas(m_titleBitmap);
		tempCanvas.drawRect(new Rect(0,0,m_dispWidth,30), m_overlayPaint);
		
		m_speakerEnabled = BitmapFactory.decodeResource(getResources(), R.drawable.speaker_enabled);
		m_speakerDisabled = BitmapFactory.decodeResource(getResources(), R.drawable.speaker_disabled);
		// 16x16 speaker icon at the right end of the title bar, from y 7 to 23.
		m_speakerRect = new Rect(m_dispWidth - 16,7,m_dispWidth,23);
		drawBackgroundAndName(null);
	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		synchronized(holder) {
			m_dispWidth = width;
			m_dispHeight = height;
		}
	}
	public void surfaceDestroyed(SurfaceHolder holder) {
		m_surfaceDone=false;
	}
	public void setDisplayMode(int size) {
		m_displayMode = size;
	}
	public void setFps(int val) { m_fps = val; } 
	public void setQuality(int val) { m_quality = val; }
	public float getScaleFactor() {
		return m_scaleFactor;
	}
	public void setScaleFactor(float val) {
		m_scaleFactor = val;
	}
	public float getFocusX() {
		return m_focusX;
	}
	public void setFocusX(float val) {
		m_focusX = val;
	}
	public float getFocusY() {
		return m_focusY;
	}
	public void setFocusY(float val) {
		m_focusY = val;
	}
	public void setHandler(BaseSecurityMediaViewHandler handler) {
		this.m_handler = handler;
	}
	public void setCamera(Camera cam) {
		this.m_camera = cam;
	}
	public void setStartAndStopDate(String start, String stop) {
		this.m_startDate = start;
		this.m_stopDate = stop;
	}
	public String getName() {
		return m_name;
	}
	public void setName(String val) {
		m_name = val;
	}
	public int getConnectionId() {
		return m_connectionId;
	}
	public void setIsPlayback(boolean val) {
		m_isPlayback = val;
	}
	public void setEstimatedSize(int width, int height)
	{
		// Only applies while no size is known at all; after that, only surfaceChanged updates the
		// dimensions.
		if (m_dispWidth == 0 && m_dispHeight == 0)
		{
			m_dispWidth = width;
			m_dispHeight = height;
		}
	}
	public boolean getAudioIsStreaming() {
		return m_audioIsStreaming;
	}
	public boolean getClipHasAudio() {
		return m_clipHasAudio;
	}
	public abstract void startVideo();
	
	/**
	 * Returns where a bmw x bmh frame is drawn, or null for any mode other than 1, 4 and 8. Mode 4
	 * scales the frame to the full width, or to the full height if the scaled height would
	 * overflow, then centres it.
	 */
	protected Rect destRect(int bmw, int bmh) {
		Rect rect=null;
		if(m_displayMode == 1) {
			int tempx = m_dispWidth/2 - bmw/2;
			int tempy = m_dispHeight/2 -bmh/2;
			rect = new Rect(tempx,tempy,bmw+tempx,bmh+tempy);
		} else if(m_displayMode == 4){
			float bmasp = (float)bmw/(float)bmh;
			bmw = m_dispWidth;
			bmh = (int)(m_dispWidth/bmasp);
			if(bmh>m_dispHeight) {
				bmh = m_dispHeight;
				bmw = (int)(m_dispHeight*bmasp);
			}
			int tempx = m_dispWidth/2 - bmw/2;
			int tempy = m_dispHeight/2 - bmh/2;
			
			// keep the frame below the 30px title bar
			int offset = 0;
			if(tempy<30)
				offset=30-tempy;
			
			// Example with an 800x480 display and a 640x480 frame: the fit gives 640x480 at tempx
			// 80, tempy 0, so offset is 30 and the rect is (95, 30, 705, 480).
			rect = new Rect(tempx+offset/2,tempy+offset,bmw+tempx-(offset/2),bmh+tempy);
		} else if(m_displayMode == 8){	
			rect = new Rect(0,0,m_dispWidth,m_dispHeight);
		}
		return rect;
	}
	public void drawBackgroundAndName(Canvas c) {
		boolean firstDraw=false;
		// Checked before locking, so a canvas this method locks is always posted below.
		if(!m_surfaceDone) return;
		// With no canvas passed in, it locks its own and posts it in the finally block; a canvas
		// from the caller is left for the caller to post.
		if(c==null) {
			c = m_surfaceHolder.lockCanvas();
			firstDraw=true;
		}
    	try {
			synchronized(m_surfaceHolder) {
				
				c.drawColor(Color.BLACK);
				c.drawBitmap(m_titleBitmap, null, m_titleBarRect, m_overlayPaint);
				
				if(m_camera!=null && m_camera.getIsAudio()) {
					Bitmap speaker = m_speakerEnabled;
					if(!m_audioIsStreaming)
						speaker = m_speakerDisabled;
					c.drawBitmap(speaker, null, m_speakerRect, m_overlayPaint);
				}

				// The shader is cleared so the name is drawn in solid white rather than the
				// gradient. The gradient is only needed when surfaceCreated builds the bitmap.
				m_overlayPaint.setShader(null);
				m_overlayPaint.setColor(Color.WHITE);
				c.drawText(m_name, 5, 20, m_overlayPaint);
			}
			
		} finally {
			if(firstDraw) {
				if(c!=null)
					m_surfaceHolder.unlockCanvasAndPost(c);
			}
		} 
	}
	
	public void drawBackgroundAndNameWithFrame() {
    	if(!m_surfaceDone) return;
    	Canvas c = m_surfaceHolder.lockCanvas();
    	if(c==null) return;
    	try {
			synchronized(m_surfaceHolder) {
				
				c.drawColor(Color.BLACK);
				c.drawBitmap(m_titleBitmap, null, m_titleBarRect, m_overlayPaint);
				if(m_camera!=null && m_camera.getIsAudio()) {
					Bitmap speaker = m_speakerEnabled;
					if(!m_audioIsStreaming)
						speaker = m_speakerDisabled;
					c.drawBitmap(speaker, null, m_speakerRect, m_overlayPaint);
				}
				m_overlayPaint.setShader(null);
				m_overlayPaint.setColor(Color.WHITE);
				c.drawText(m_name, 5, 20, m_overlayPaint);
				// The last decoded frame is drawn over the background, so an error or redraw keeps
				// the picture on screen; it is skipped once recycled.
				if(this.m_lastFrame!=null) {
					Rect destRect =destRect(m_lastFrame.getWidth(), m_lastFrame.getHeight());
					if(!m_lastFrame.isRecycled()) {
						c.drawBitmap(m_lastFrame, null, destRect, m_overlayPaint);
					}
				}
			}
		} finally {
			m_surfaceHolder.unlockCanvasAndPost(c);
		}
	}
	
	public void startAudio() {
		// The live URL is replaced by the recorded one in playback, so setIsPlayback and
		// setStartAndStopDate must be called before startAudio.
		String urlStreamRequest = m_camera.getStreamURL("audio/basic", "32","32", 30, 100);
		if(m_isPlayback)
			urlStreamRequest = m_camera.getRecordedStreamURL("audio/basic", "32","32", this.m_startDate, this.m_stopDate, 30, 100);
		m_audioStreamer = new HTTPMultipartStreamer(m_camera.getServer(), urlStreamRequest,this);
		m_audioStreamer.setBasicAuthString(m_camera.getAuthString());
		m_audioStreamer.setNoDataTimeout(m_isPlayback);
		
		// Reuses the stream cookie that receivedMainResponseHeaders took from an earlier response,
		// from this view or any other.
		if(TouchViewMobile.streamCookie!=null) {
			m_audioStreamer.setRequestCookie("stream="+ TouchViewMobile.streamCookie);
		}
		m_audioStreamer.connect();
		// Set before the redraw so the speaker icon shows as enabled.
		m_audioIsStreaming=true;
		drawBackgroundAndName(null);
	}
	
	public abstract void doVideoRendering(byte [] data);
	
	private void doAudioRendering(byte [] data) {
		// Each mu-law byte becomes one 16-bit sample. m_audioTrack is created when the audio
		// streamer's main headers arrive, which has to happen before data comes in.
		short [] pcmIn = new short[data.length];
		for(int i=0;i<data.length;i++) {
			byte b = data[i];
			pcmIn[i]=MuLaw_Decode(b);
		}
		m_audioTrack.write(pcmIn,0,pcmIn.length);
	}
	
	public void stop() {
		if (m_videoIsStreaming) {
			m_videoStreamer.disconnect();
			m_videoIsStreaming = false;
		}
		if (m_audioIsStreaming) {
			m_audioStreamer.disconnect();
			m_audioIsStreaming = false;
			// The redraw comes after the flag is cleared, so the speaker icon switches to
			// disabled.
			drawBackgroundAndName(null);
			if (m_audioTrack != null)
				m_audioTrack.stop();
		}
	}
	
	public void stopAudio() {
		
		if(m_audioIsStreaming) {
			m_audioStreamer.disconnect();
			m_audioIsStreaming = false;
			drawBackgroundAndName(null);
			if(m_audioTrack!=null) {
				m_audioTrack.stop();
			}
		}
	}

	@Override
	public void receivedMainResponseHeaders(HashMap<String, String> hashmap,
			HTTPMultipartStreamer streamer) {
		if(hashmap.containsKey("Set-Cookie")) {
			String cookieHeader = hashmap.get("Set-Cookie");
			if(cookieHeader.contains("stream=")) {
				// For "stream=abc; Path=/", start is just past "stream=" and end is at the ';',
				// which gives "abc"; with no ';' the value runs to the end of the header.
				int start = cookieHeader.indexOf("stream=")+7;
				int end = cookieHeader.indexOf(';',start);
				if(end < 0)
					end = cookieHeader.length();
				TouchViewMobile.streamCookie = cookieHeader.substring(start,end);
			}
		}
		if(streamer == m_videoStreamer) {
			if(hashmap.containsKey("Connection-ID")) {
				String id = hashmap.get("Connection-ID");
				// An empty id is skipped; any other value that is not a number makes parseInt
				// throw NumberFormatException.
				if(!"".equals(id))
					m_connectionId = Integer.parseInt(id);	
			}
		}
		if(hashmap.containsKey("Has-Audio")) {
			m_clipHasAudio = Boolean.parseBoolean(hashmap.get("Has-Audio"));
		}
		if(streamer == m_audioStreamer) {
			// Defaults of one channel at 8000 Hz are used when the headers leave them out.
			int audioNumChannels = 1, audioSampleRate = 8000;
			if(hashmap.containsKey("Audio-Num-Channels")) {
				audioNumChannels = Integer.parseInt(hashmap.get("Audio-Num-Channels"));
			}
			if(hashmap.containsKey("Audio-Sample-Rate")) {
				audioSampleRate = Integer.parseInt(hashmap.get("Audio-Sample-Rate"));
			}
		
			// The track is always mono, so interleaved channels play as one stream at rate times
			// channels; for example, 2 channels at 8000 Hz give a 16000 Hz mono track.
			audioSampleRate = audioSampleRate * audioNumChannels;
			int bufferSize = AudioTrack.getMinBufferSize(audioSampleRate,	audioNumChannels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO,	AudioFormat.ENCODING_PCM_16BIT);
		
			// Each audio response replaces the track, so the old one is released first and tracks
			// do not pile up.
			if(m_audioTrack!=null)
				m_audioTrack.release();
			m_audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, audioSampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
			m_audioTrack.play();
		}
		// The handler is told about the main headers of every streamer, after any audio track has
		// been set up.
		m_handler.didReceiveMainResponseHeaders();
	}

	@Override
	public void receivedMultipartHeaders(HashMap<String, String> headers,
			HTTPMultipartStreamer streamer) {
		if(streamer == m_videoStreamer) {
			if(headers.containsKey("X-Date")) {
				m_lastImageDate = headers.get("X-Date");
			}
			if(headers.containsKey("Camera-Status")) {
				m_cameraStatus = Integer.parseInt(headers.get("Camera-Status"));
			}
		}
	}

	@Override
	public void receivedMultipartData(byte[] data, HTTPMultipartStreamer streamer) {
		// Bodies are routed by which streamer delivered them; data from any other streamer is
		// dropped.
		if(streamer == m_videoStreamer)
			doVideoRendering(data);
		if(streamer == m_audioStreamer)
			doAudioRendering(data);
		
	}

	@Override
	public void encounteredError(String error, HTTPMultipartStreamer streamer) {
		// On any error the name goes back to the connecting text and the last frame is redrawn
		// under it.
		m_name = "Connecting...";
		drawBackgroundAndNameWithFrame();
	}

	@Override
	public void reachedEndOfStream(HTTPMultipartStreamer streamer) {
		m_handler.didReachEndOfStream();
	}
	
	/**
	 * Standard G.711 mu-law expansion. Byte 0x00 inverts to 0xFF, which sets the sign and leaves
	 * 0x7F, so position is 12 and decoded is 4096|3840|128 = 8064, then 8064 - 33 = 8031, returned
	 * as -8031. Byte 0xFF decodes to 33 - 33 = 0.
	 */
	private short MuLaw_Decode(byte number)
	{	
	    final short MULAW_BIAS = 33;
	    short sign = 0, position = 0;
	    short decoded = 0;	
	    number = (byte)~number;
	    if ((number & 0x80) != 0)
	    {
	        number &= ~(1 << 7);
	        sign = -1;
	    }
	    position = (short) (((number & 0xF0) >> 4) + 5);
	    decoded = (short) ((1 << position) | ((number & 0x0F) << (position - 4))
	                                | (1 << (position - 5)));
	    decoded = (short) (sign != 0 ? -(decoded - MULAW_BIAS)
	        : (decoded - MULAW_BIAS));	
	    return decoded;
	}
	
	/**
	 * Implemented by the owner of the view; this class calls didReceiveMainResponseHeaders and
	 * didReachEndOfStream from the streamer callbacks.
	 */
	public static interface BaseSecurityMediaViewHandler {
		public void didReceiveMainResponseHeaders();
		public void didReachEndOfStream();
		public void didRenderAtTime(String timestamp);
	}
}
