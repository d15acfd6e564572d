/*
 * Shows a full-screen, portrait-only about page. Its body is one HTML string built from a
 * description, a red warning, disclaimer paragraphs and a credit line, rendered into a single
 * TextView with tappable links. When the activity comes back after being stopped, it also opens
 * StandbyActivity with a check_pin flag set to true, and the back button closes it.
 */
package com.au.cyvedex.guardian;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class AboutActivity extends Activity {
	/**
	 * Points at the most recently created instance; it is set in onCreate and is not cleared
	 * anywhere in this class.
	 */
	static Activity _this;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
        Log.e("Test", "hi from standby");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.about);
        
        _this = this; 
        
        getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
		TextView text = (TextView) findViewById(R.id.text);
		TextView dev_by = (TextView) findViewById(R.id.dev_by);
		
		String about = 
				"Acme Alert is designed to help you keep safe. Your friends and family can use the app for free and only pay a one-off activation fee if they wish to send alerts too.";
		
		// Html.fromHtml treats these newline characters as ordinary whitespace, so the visible
		// line breaks come only from the br tags.
		about += "\n\nFor more information, visit our website:";
		about += "<br />";
		about += " <string name='link'><a href='http://acmealert.example/'>http://acmealert.example</a></string>";
		about += "  <br /><br /><br />";
		
		// When the parts are joined below, this red Warning label goes right before the second
		// paragraph.
		String warning = "<font color='#EE0000'>Warning</font>";
		
		String first = "Disclaimer:";
		first += "<br />";
		first += "<br >This app requires you to have an active connection to the Internet (via cellular or WiFi). ";
		first += "<br /><br />";
		
		String second = "If you feel your life is in imminent danger, you should always contact your local law enforcement or emergency response authorities first.";
		second += "<br /><br />";
				
		String third = "When you activate your alarm, please note that it will send an alert and your position to other people in your Safety Net only. It will NOT contact your local law enforcement or emergency response authorities.";
		third += "<br /><br />";
		
		String fourth = "Acme Alert accepts no responsibility as to the accuracy or serviceability of this app. The use of this app is at your own risk and at your own discretion.";
		fourth += "<br /><br />";
		fourth += "It is a condition of use of the Acme Alert app and related services that you agree to the above.";
		fourth += "<br /><br />";
		fourth += "<br />";
		
		String dev_by_ci = "App creation by Example Studio <string name='link'><a href='http://studio.example/'>http://studio.example</a></string> ";
		
		// LinkMovementMethod is what makes the anchor tags respond to taps; without it the links
		// still render but do nothing when touched.
		text.setMovementMethod(LinkMovementMethod.getInstance());
		dev_by.setMovementMethod(LinkMovementMethod.getInstance());
		
		text.setText ( 
				Html.fromHtml(	about+
								first +
								warning + " " + second +
								third +
								fourth +
								dev_by_ci
							) 
		);
		

	}	
    
    @Override
    public void onRestart() {
    	super.onRestart();
    	// onRestart runs only after the activity was stopped, so each return to this screen also
    	// starts StandbyActivity with check_pin set to true.
    	Intent myIntent = new Intent(AboutActivity.this, StandbyActivity.class);
    	Bundle b = new Bundle();
		b.putBoolean("check_pin", true);
		myIntent.putExtras(b);
		AboutActivity.this.startActivity(myIntent);
    }

    @Override
    public void onResume(){
    	super.onResume();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		
    }

    /**
     * Only a view whose id is B_back has an effect, and it finishes this activity; any other view
     * passed in is ignored.
     */
    public void MenuButtonOnClick(View v) {
    	if (v.getId() == R.id.B_back) {
    		Log.e("Test", "back clicked");
    		finish();
    	} 
    }
}
