/*
 * Listens for touches and classifies a press-and-release as a swipe by comparing where the finger
 * went down with where it came up. The down coordinates are kept in fields between ACTION_DOWN and
 * ACTION_UP, so one instance follows one gesture at a time. Apart from logging, only a
 * left-to-right swipe does anything: it starts SettingsActivity from the activity passed to the
 * constructor.
 */
package com.au.cyvedex.guardian;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class ActivitySwipeDetector implements View.OnTouchListener {

    static final String logTag = "ActivitySwipeDetector";
    private Activity activity;
    /**
     * The distance must strictly exceed this value, so a move of exactly 100 pixels does not count
     * as a swipe.
     */
    static final int MIN_DISTANCE = 100; // minimum amount of pixels to measure before swipe was confirmed
    private float downX, downY, upX, upY;

    public ActivitySwipeDetector(Activity activity){
        this.activity = activity;
    }

    public void onRightToLeftSwipe(){
        Log.i(logTag, "Right To Left Swipe!");
    }

    public void onLeftToRightSwipe(){
        Log.i(logTag, "Left To Right Swipe!");
    	
    	Intent myIntent = new Intent(activity, SettingsActivity.class);
		activity.startActivity(myIntent);
    	
    }

    public void onTopToBottomSwipe(){
        Log.i(logTag, "on Top To Bottom Swipe!");
    }

    public void onBottomToTopSwipe(){
        Log.i(logTag, "onBottomToTopSwipe!");
    }

@Override
public boolean onTouch(View v, MotionEvent event) {
	 Log.i(logTag, "something detected");

	    switch(event.getAction()){
	        case MotionEvent.ACTION_DOWN: {
	            downX = event.getX();
	            downY = event.getY();
	            // Returning true here is what lets this listener go on to receive the later
	            // ACTION_UP of the same gesture.
	            return true;
	        }
	        case MotionEvent.ACTION_UP: {
	            upX = event.getX();
	            upY = event.getY();

	            // A positive deltaX means the finger moved left: down at x=300 and up at x=150
	            // gives 150, which is over 100, so it counts as a right-to-left swipe.
	            float deltaX = downX - upX;
	            float deltaY = downY - upY;

	            // swipe horizontal?
	            if(Math.abs(deltaX) > MIN_DISTANCE){
	                // left or right
	                if(deltaX < 0) {
	                    this.onLeftToRightSwipe();
	                    return true;
	                }
	                if(deltaX > 0) {
	                    this.onRightToLeftSwipe();
	                    return true;
	                }
	            }
	            else {
	                Log.i(logTag, "Swipe was only " + Math.abs(deltaX) + " long, need at least " + MIN_DISTANCE);
	                // A horizontal travel of 100 pixels or less ends here, and the touch is
	                // reported as not handled.
	                return false;
	            }

	            // swipe vertical?
	            if(Math.abs(deltaY) > MIN_DISTANCE){
	                // top or down
	                if(deltaY < 0) { this.onTopToBottomSwipe(); return true; }
	                if(deltaY > 0) { this.onBottomToTopSwipe(); return true; }
	            }
	            else {
	                Log.i(logTag, "Swipe was only " + Math.abs(deltaX) + " long, need at least " + MIN_DISTANCE);
	            }
	            return false; // no swipe horizontally and no swipe vertically
	        }

	    }
	    // Any other action, such as ACTION_MOVE, is left unhandled.
	    return false;
}
}
