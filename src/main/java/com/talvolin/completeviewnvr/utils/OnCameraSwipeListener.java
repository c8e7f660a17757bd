package com.talvolin.completeviewnvr.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.talvolin.completeviewnvr.activities.ViewCameraActivity;

/**
 * Listens for swipe gestures.
 * If swiping horizontally, will go to the next camera.
 */
public class OnCameraSwipeListener implements GestureDetector.OnGestureListener {
    private final Context context;
    private final TouchViewMobile application;
    // The current and starting positions in the grid.
    private int gridIndex;
    private final int startingGridIndex;

    public OnCameraSwipeListener(final Context context, int gridIndex) {
        this.context = context;
        this.gridIndex = gridIndex;
        this.startingGridIndex = gridIndex;
        application = (TouchViewMobile) context.getApplicationContext();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        try {
            // Make sure that the vertical motion is minimal (If so,
            // this isn't a horizontal fling).
            if (Math.abs(e1.getY() - e2.getY()) > 250)
                return false;

            Intent intent = new Intent(context, ViewCameraActivity.class);
            // Start a new (blank) camera activity.
            // Right to left swipe
            if ((e1.getX() - e2.getX() > 120) && Math.abs(velocityX) > 200) {
                // Only swipe left if this isn't the last camera.
                if (gridIndex != (application.currentLayout.getNumCols() *
                        application.currentLayout.getNumRows()) - 1) {
                    gridIndex++;
                    while (application.currentLayout.cameraPositions[gridIndex] == null) {
                        // Stop if there are no more cameras after this one.
                        if (gridIndex == (application.currentLayout.getNumCols() *
                                application.currentLayout.getNumRows()) - 1) {
                            // Reset the grid position
                            vibrate(200);
                            gridIndex = startingGridIndex;
                            return true;
                        }
                        // Move ahead one more position
                        gridIndex++;
                    }
                    intent.putExtra("gridIndex", gridIndex);
                    context.startActivity(intent);
                    ((Activity) context).finish();
                    return true;
                }
                vibrate(200);
            // Left to Right swipe
            } else if ((e2.getX() - e1.getX() > 120) && Math.abs(velocityX) > 200) {
                // Only swipe right if this isn't the first camera.
                if (gridIndex != 0) {
                    gridIndex--;
                    while (application.currentLayout.cameraPositions[gridIndex] == null) {
                        // Stop if there are no more cameras before this one.
                        if (gridIndex == 0) {
                            // Reset the grid position.
                            vibrate(200);
                            gridIndex = startingGridIndex;
                            return true;
                        }
                        // Move back one more position
                        gridIndex--;
                    }
                    intent.putExtra("gridIndex", gridIndex);
                    context.startActivity(intent);
                    ((Activity) context).finish();
                    return true;
                }
                vibrate(200);
            }
            return true;
        } catch (Exception ex) {
            // Ignore gestures that fail.
        }
        return false;
    }

    public void vibrate(int duration)
    {
        // Get instance of Vibrator from current Context
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(duration);
    }
}
