/*
 * Shows the request layout full screen and locked to portrait, and has one click handler that
 * stops the MediaPlayer in mp when one is set.
 */
package com.au.cyvedex.guardian;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

public class RequestActivity extends Activity {

	MediaPlayer mp;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("Test", "hi from Request");

		
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.request);

		// FLAG_FULLSCREEN hides the status bar while this screen is shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);	

	}
	
	/**
	 * Every button bound to this handler stops playback of mp, when there is one.
	 */
	public  void MenuButtonOnClick(View v) {
		
		if (mp != null)
			mp.stop();
			
	}
}
