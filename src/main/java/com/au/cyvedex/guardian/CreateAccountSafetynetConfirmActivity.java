/*
 * Shows the numbers the previous screen could not link, one per line, and offers to text them an
 * invitation. The comma-separated number_str extra is split into the output text. B_confirm opens
 * an SMS composer addressed to "smsto:" plus the whole number_str, with a prefilled invitation.
 * B_back returns to ReceiverSafetynetActivity and B_standby goes to StandbyActivity.
 */
package com.au.cyvedex.guardian;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class CreateAccountSafetynetConfirmActivity extends Activity {
	
	/**
	 * The leading space and blank lines put the listed numbers below a gap.
	 */
	String output = " \n\n";
	String saved_output = "Requests already sent to: \n\n";
	String number_str;
	String[] numbers;
	String saved_numbers_str;
	String[] saved_numbers;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("1234", "hi from create safety net");
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.create_account_safetynet_confirm);
		
		//remove notification bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		if(getIntent().hasExtra("number_str")){	
			
			number_str = getIntent().getExtras().getString("number_str");
			// For "a,b" the split gives ["a","b"], and the loop makes output " \n\na \nb \n".
			numbers = number_str.split(",");
			
			for (int i = 0; i < numbers.length; i++) {
				
				output += numbers[i] + " \n";
			}
			
			int num_label = numbers.length;
			numbers[0] = numbers[0].trim();
				
			
		}
		
		if(getIntent().hasExtra("saved_numbers")){	
			
			saved_numbers_str = getIntent().getExtras().getString("saved_numbers");
			saved_numbers = saved_numbers_str.split(",");
			
			for (int i = 0; i < saved_numbers.length; i++) {
				saved_output += saved_numbers[i] + " \n";
			}

		}

		
				TextView output_view = (TextView) findViewById(R.id.output);
				output_view.setText(output);
		
	}
	/**
	 * Each id is checked separately, so one click matches at most one branch.
	 */
	public void MenuButtonOnClick(View v){
		 if (v.getId() == R.id.B_back){
			Intent myIntent = new Intent(this, ReceiverSafetynetActivity.class);
			startActivity(myIntent);
		}
		 
		if (v.getId() == R.id.B_confirm){
			Log.e("Test", "confirm clicked");
			
			// The raw comma-separated number_str follows "smsto:", so several numbers go into a
			// single recipient string.
			Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"+number_str));
			smsIntent.putExtra("sms_body", "I'd like to add you to my Guardian Safety Net. Please go to "
			+ "http://app-download.example and download it for free to become my Guardian Angel!");
			startActivity(smsIntent);
		}
		
		if (v.getId() == R.id.B_standby){
			
			Intent myIntent = new Intent(this, StandbyActivity.class);
			startActivity(myIntent);
		}
		
	}

}
