/*
 * Turns presses on on-screen PTZ buttons into continuous camera moves. A press on any of ten
 * buttons (pan left and right, tilt up and down, four diagonals, zoom in and out) starts motion at
 * the configured speed. A release stops it by sending the same direction again at speed 0, and the
 * button's image switches between its pressed and normal drawables. The touched button is found by
 * looking up each button in the control layout by id and comparing it with the touched view, so
 * one instance can serve all ten. Commands go to PTZCamera, which queues them for a background
 * sender, so touch handling never waits on the network.
 */
package com.talvolin.completeviewnvr.utils;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.amagtechnology.touchviewmobile.R;
import com.talvolin.completeviewnvr.views.BaseSecurityMediaView;

public class OnPTZTouchListener implements View.OnTouchListener
{
	
	/**
	 * Layout holding the ten buttons; it is used both to look them up by id and to load their
	 * drawables.
	 */
	private final RelativeLayout ptzControls;
	/**
	 * Its settings supply the move speed, read again on every press, so a changed speed applies
	 * from the next press.
	 */
	private final TouchViewMobile application;
    /**
     * Receives every start and stop command.
     */
    private PTZCamera ptzCam = null;
    /**
     * Supplies the connection id, read on every event rather than stored.
     */
    private BaseSecurityMediaView view = null;

	
	
	/**
	 * The context is used only to reach the application object; the cast throws ClassCastException
	 * if the application is of another class.
	 */
	public OnPTZTouchListener(Context context, RelativeLayout ptzControls, PTZCamera ptzCam, BaseSecurityMediaView view)
	{
		this.ptzControls = ptzControls;
        this.ptzCam = ptzCam;
        this.view = view;
		this.application = (TouchViewMobile) context.getApplicationContext();
	}
	
	/**
	 * A press starts movement at the configured PTZ speed and shows the highlighted image. A
	 * release sends the same direction at speed 0 and restores the normal image. A press the
	 * system cancels counts as a release; every other action is ignored.
	 */
	public boolean onTouch(View v, MotionEvent e)
	{
        // Turning a cancel into a release means a gesture taken over by the system still sends the
        // speed-0 stop and restores the image; without it the camera would keep moving. The event
        // object itself is changed.
        if(e.getAction() == MotionEvent.ACTION_CANCEL)
            e.setAction(MotionEvent.ACTION_UP);
        // PTZCamera adds this id to the request as dptz_id only when it is above -1, so -1 sends
        // no id.
        int connectionId = view.getConnectionId();

    	// Each branch checks one button and falls through to the next only when the touched view
    	// is not that button, so the first match handles the event.
    	ImageView img = (ImageView) ptzControls.findViewById(R.id.ptzPanLeftButton);
		if(v.equals(img))
		{
			if(e.getAction() == MotionEvent.ACTION_DOWN)
			{
                // Starting and stopping use the same method, so the stop targets exactly the axis
                // the press started.
                ptzCam.panLeft(application.settings.getPTZSpeed(),connectionId);
				img.setImageDrawable(ptzControls.getResources().getDrawable(R.drawable.left_arrow_on));
			}else if(e.getAction() == MotionEvent.ACTION_UP)
			{
                ptzCam.panLeft(0,connectionId);
				img.setImageDrawable(ptzControls.getResources().getDrawable(R.drawable.left_arrow));
			}
		}else{
			img = (ImageView) ptzControls.findViewById(R.id.ptzPanRightButton);
			if(v.equals(img))
			{
				if(e.getAction() == MotionEvent.ACTION_DOWN)
				{
                    ptzCam.panRight(application.settings.getPTZSpeed(),connectionId);
					img.setImageDrawable(ptzControls.getResources().getDrawable(R.drawable.right_arrow_on));
				}else if(e.getAction() == MotionEvent.ACTION_UP)
				{
                    ptzCam.panRight(0,connectionId);
					img.setImageDrawable(ptzControls.getResources().getDrawable(R.drawable.right_arrow));
				}
			}else{
				img = (ImageView) ptzControls.findViewById(R.id.ptzTiltUpButton);
				if(v.equals(img))
				{
					if(e.getAction() == MotionEvent.ACTION_DOWN)
					{
                        ptzCam.tiltUp(application.settings.getPTZSpeed(),connectionId);
						img.setImageDrawable(ptzControls.getResources().getDrawable(R.drawable.up_arrow_on));
					}else if(e.getAction() == MotionEvent.ACTION_UP)
					{
                        ptzCam.tiltUp(0,connectionId);
						img.setImageDrawable(ptzControls.getResources().getDrawable(R.drawable.up_arrow));
					}
				}else{
					img = (ImageView) ptzControls.findViewById(R.id.ptzTiltDownButton);
					if(v.equals(img))
					{
						if(e.getAction() == MotionEvent.ACTION_DOWN)
						{
                            ptzCam.tiltDown(application.settings.getPTZSpeed(),connectionId);
							img.setImageDrawable(ptzControls.getResources().getDrawable(R.drawable.down_arrow_on));
						}else if(e.getAction() == MotionEvent.ACTION_UP)
						{
                            ptzCam.tiltDown(0,connectionId);
							img.setImageDrawable(ptzControls.getResources().getDrawable(R.drawable.down_arrow));
						}
					}else{

                        // Diagonal buttons call combined methods that put both axes in one
                        // request, so both axes start and stop together.
                        img = (ImageView) ptzControls.findViewById(R.id.upLeftArrow);
                        if(v.equals(img))
                        {
                            if(e.getAction() == MotionEvent.ACTION_DOWN)
                            {
                                ptzCam.tiltUpLeft(application.settings.getPTZSpeed(),connectionId);
                                img.setImageDrawable(ptzControls.getResources().getDrawable(R.drawable.up_left_arrow_on));
                            }else if(e.getAction() == MotionEvent.ACTION_UP)
                            {
                                ptzCam.tiltUpLeft(0,connectionId);
                                img.setImageDrawable(ptzControls.getResources().getDrawable(R.drawable.up_left_arrow));
                            }
                        }else{
                            img = (ImageView) ptzControls.findViewById(R.id.upRightArrow);
                            if(v.equals(img))
                            {
                                if(e.getAction() == MotionEvent.ACTION_DOWN)
                                {
                                    ptzCam.tiltUpRight(application.settings.getPTZSpeed(),connectionId);
                                    img.setImageDrawable(ptzControls.getResources().getDrawable(R.drawable.up_right_arrow_on));
                                }else if(e.getAction() == MotionEvent.ACTION_UP)
                                {
                                    ptzCam.tiltUpRight(0,connectionId);
                                    img.setImageDrawable(ptzControls.getResources().getDrawable(R.drawable.up_right_arrow));
                                }
                            }else{
                                img = (ImageView) ptzControls.findViewById(R.id.downLeftArrow);
                                if(v.equals(img))
                                {
                                    if(e.getAction() == MotionEvent.ACTION_DOWN)
                                    {
                                        ptzCam.tiltDownLeft(application.settings.getPTZSpeed(),connectionId);
                                        img.setImageDrawable(ptzControls.getResources().getDrawable(R.drawable.down_left_arrow_on));
                                    }else if(e.getAction() == MotionEvent.ACTION_UP)
                                    {
                                        ptzCam.tiltDownLeft(0,connectionId);
                                        img.setImageDrawable(ptzControls.getResources().getDrawable(R.drawable.down_left_arrow));
                                    }
                                }else{
                                    img = (ImageView) ptzControls.findViewById(R.id.downRightArrow);
                                    if(v.equals(img))
                                    {
                                        if(e.getAction() == MotionEvent.ACTION_DOWN)
                                        {
                                            ptzCam.tiltDownRight(application.settings.getPTZSpeed(),connectionId);
                                            img.setImageDrawable(ptzControls.getResources().getDrawable(R.drawable.down_right_arrow_on));
                                        }else if(e.getAction() == MotionEvent.ACTION_UP)
                                        {
                                            ptzCam.tiltDownRight(0, connectionId);
                                            img.setImageDrawable(ptzControls.getResources().getDrawable(R.drawable.down_right_arrow));
                                        }
                                    }else{
                                        // The zoom-in button uses the camera-add drawable pair for
                                        // its pressed and normal states.
                                        img = (ImageView) ptzControls.findViewById(R.id.ptzZoomInButton);
                                        if(v.equals(img))
                                        {
                                            if(e.getAction() == MotionEvent.ACTION_DOWN)
                                            {
                                                ptzCam.zoomIn(application.settings.getPTZSpeed(),connectionId);
                                                img.setImageDrawable(ptzControls.getResources().getDrawable(R.drawable.ic_menu_add_camera_on));
                                            }else if(e.getAction() == MotionEvent.ACTION_UP)
                                            {
                                                ptzCam.zoomIn(0,connectionId);
                                                img.setImageDrawable(ptzControls.getResources().getDrawable(R.drawable.ic_menu_add_camera));
                                            }
                                        }else{
                                            img = (ImageView) ptzControls.findViewById(R.id.ptzZoomOutButton);
                                            if(v.equals(img))
                                            {
                                                if(e.getAction() == MotionEvent.ACTION_DOWN)
                                                {
                                                    ptzCam.zoomOut(application.settings.getPTZSpeed(),connectionId);
                                                    img.setImageDrawable(ptzControls.getResources().getDrawable(R.drawable.zoom_out_on));
                                                }else if(e.getAction() == MotionEvent.ACTION_UP)
                                                {
                                                    ptzCam.zoomOut(0,connectionId);
                                                    img.setImageDrawable(ptzControls.getResources().getDrawable(R.drawable.zoom_out));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
					}
				}
			}
		}
		// Returning true consumes every event, including ones from unmatched views and actions
		// other than down and up. Consuming the down event is what makes Android deliver the later
		// up or cancel to this listener.
		return true;
	}
}
