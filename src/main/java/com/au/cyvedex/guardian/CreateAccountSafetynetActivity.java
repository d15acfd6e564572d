/*
 * Collects up to five safety-net phone numbers and tries to link each one with the device's
 * account. onCreate binds the fields, asks ServerUtilities.check_paid once and hides the
 * receive-by and send-to buttons for unpaid users. On B_continue3, MenuButtonOnClick calls
 * link_accounts for each non-empty entry, and any number not answered with 2 joins the
 * comma-separated number_str. It then deletes and rewrites gua-safety-numbers.txt through
 * save_numbers. If any number was not linked it opens the confirm screen with number_str,
 * otherwise it goes to StandbyActivity. The file helpers reach the Context through the static
 * _this set in onCreate.
 */
package com.au.cyvedex.guardian;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class CreateAccountSafetynetActivity extends Activity {
	
	EditText number_1_phone;
	EditText number_2_phone;
	EditText number_3_phone;
	TextView number_4_phone;
	EditText number_5_phone;
	/**
	 * Set only once in onCreate from check_paid.
	 */
	boolean paid;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("1234", "hi from create safety net");
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.receiver_safetynet);
		
		//set static activity
		_this = this;
		
		//remove notification bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		number_1_phone = (EditText) findViewById(R.id.number_1_phone);
		number_2_phone = (EditText) findViewById(R.id.number_2_phone);
		number_3_phone = (EditText) findViewById(R.id.number_3_phone);
		// The fourth entry is bound as a TextView; getText reads it the same way as the EditText
		// fields.
		number_4_phone = (TextView) findViewById(R.id.number_4_phone);
		number_5_phone = (EditText) findViewById(R.id.number_5_phone);
		// Forces the number entry block to be visible, whatever its layout default is.
		findViewById(R.id.safetynet_numbers).setVisibility(View.VISIBLE);
		
		//verify the user is paid and if not we remove the receive-by and send-to buttons
		paid=ServerUtilities.check_paid(CreateAccountSafetynetActivity.this);
    	// For unpaid users both buttons are hidden for the life of this screen, since paid is not
    	// checked again.
    	if (!paid) {
			Button receiveby = (Button) findViewById(R.id.B_receiveby);
    		receiveby.setVisibility(View.GONE);
			Button sendto = (Button) findViewById(R.id.B_sendto);
    		sendto.setVisibility(View.GONE);
      	}
		
		/* ----- make sure the server configuration is set ------- */
		checkNotNull("http://app-server.example/php/dataServer.php", "SERVER_URL");
        checkNotNull("YOUR_SENDER_ID", "SENDER_ID");
	}


	public void MenuButtonOnClick(View v){
		// The registration id is fetched on every click, even for ids other than B_continue3.
		String regId = CommonUtilities.getRegistrationId(this);
		boolean association_failed = false;
		String save_number_list = "";
		if (v.getId() == R.id.B_continue3){

			
			//link each entered number; numbers that could not be linked
			//are collected so an invitation can be sent to them
			Log.e("Test", "safety net clicked");
			
			String number_1_str = "";
			String number_2_str = "";
			String number_3_str = "";
			String number_4_str = "";
			String number_5_str = "";
			
			int link_result = 0; 
			// Resetting the field stops repeated presses from piling up numbers from earlier
			// clicks.
			number_str = "";
			
			/*     ------- Adding numbers ---------   */
			number_1_str = number_1_phone.getText().toString();
			if (!number_1_str.isEmpty()) {
				Log.v("1234", "number 1 is set");
				link_result = ServerUtilities.link_accounts(CreateAccountSafetynetActivity.this, regId, number_1_str);
				// Only a result of 2 keeps a number out of number_str. Every other value appends
				// the number and sets association_failed.
				if (link_result == 2) {
					 Log.v("1234", "already associated");
				}else {
					// No separator is needed, because number_str was just reset and this is the
					// first entry.
					number_str += number_1_str;
					association_failed = true;
				}
			}
			
			number_2_str = number_2_phone.getText().toString();
			if (!number_2_str.isEmpty()) {
				Log.v("1234", "number 2 is set");
				link_result = ServerUtilities.link_accounts(CreateAccountSafetynetActivity.this, regId, number_2_str);
				if (link_result == 2) {
					 Log.v("1234", "already associated");
				}else {
					// The comma goes in only when something is already listed. If numbers 1 and 3
					// fail and number 2 links, the result is "n1,n3".
					number_str += (number_str.isEmpty() ? "" : ",") + number_2_str;
					association_failed = true;
				}
			}
			
			number_3_str = number_3_phone.getText().toString();
			if (!number_3_str.isEmpty()) {
				Log.v("1234", "number 3 is set");
				link_result = ServerUtilities.link_accounts(CreateAccountSafetynetActivity.this, regId, number_3_str);
				if (link_result == 2) {
					 Log.v("1234", "already associated");
				}else {
					number_str += (number_str.isEmpty() ? "" : ",") + number_3_str;
					association_failed = true;
				}
			}

			number_4_str = number_4_phone.getText().toString();
			if (!number_4_str.isEmpty()) {
				Log.v("1234", "number 4 is set");
				link_result = ServerUtilities.link_accounts(CreateAccountSafetynetActivity.this, regId, number_4_str);
				if (link_result == 2) {
					 Log.v("1234", "already associated");
				}else {
					number_str += (number_str.isEmpty() ? "" : ",") + number_4_str;
					association_failed = true;
				}
			}

			number_5_str = number_5_phone.getText().toString();
			if (!number_5_str.isEmpty()) {
				Log.v("1234", "number 5 is set");
				link_result = ServerUtilities.link_accounts(CreateAccountSafetynetActivity.this, regId, number_5_str);
				if (link_result == 2) {
					 Log.v("1234", "already associated");
				}else {
					number_str += (number_str.isEmpty() ? "" : ",") + number_5_str;
					association_failed = true;
				}
			}
			
			//delete the old numbers file
			File dir = _this.getFilesDir();
			File filez = new File(dir, "gua-safety-numbers.txt");
			// delete returns false when the file is absent and its result is ignored; save_numbers
			// creates the file again right after.
			filez.delete();
			
			// The same save_number_list is also passed to the confirm screen as the saved_numbers
			// extra.
			save_numbers(save_number_list);
			
			// A single unlinked number sends the whole list to the confirm screen.
			if (association_failed) {
				Intent myIntent = new Intent(this, CreateAccountSafetynetConfirmActivity.class);
				Bundle args = new Bundle();
				args.putString("number_str", number_str);
				args.putString("saved_numbers", save_number_list);
				myIntent.putExtras(args);
				startActivity(myIntent);
			} else {
				Toast.makeText(getApplicationContext(), "Request succeffully sent", Toast.LENGTH_SHORT).show();
				Intent myIntent = new Intent(this, StandbyActivity.class);
				startActivity(myIntent);
			}
		}
	}
	
	
	/* ----- check if null for configuration values ------ */
	private void checkNotNull(Object reference, String name) {
        if (reference == null) {
        	throw new NullPointerException(
                    getString(R.string.error_config, name));
        }
    }
	
	/* ------------- receiver for incoming messages -------------- */
	private final BroadcastReceiver mHandleMessageReceiver =
	        new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        Log.e("Test", "something recieved");
	        intent.getExtras().getString("message");
	    }
	};
	
	/**
	 * Comma-separated list of numbers that were not linked, rebuilt on each B_continue3 click.
	 */
	String number_str = "";
	
	String[] numbers = null;
	
	/* -------------- save and read from file ---------------- */
	public void save_numbers(String numbers) {
		// MODE_PRIVATE replaces any existing content. No newline is written, so a later readLine
		// returns the whole content.
		String FILENAME = "gua-safety-numbers.txt";
		FileOutputStream fos = null;
		try {
			fos = _this.getApplicationContext().openFileOutput(FILENAME,
					Context.MODE_PRIVATE);
			Log.i("Guardian App", "file is saved with numbers in it");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		try {
			fos.write(numbers.getBytes());
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Works like get_user: it returns the first line of gua-safety-numbers.txt, or "" when the
     * file is missing, empty or unreadable.
     */
    private static String get_numbers() {
		Log.e("Test", "going to read numbers file");
		
		File list = _this.getFileStreamPath("gua-safety-numbers.txt");
		if(list.exists()) {
			Log.e("Test", "file exists will get");
			try{
	    		Log.e("Test", "going to try read");
	    		FileInputStream fis = _this.openFileInput("gua-safety-numbers.txt");
	    		
	    		InputStreamReader in = new InputStreamReader(fis);
	    		BufferedReader br = new BufferedReader(in);
	    		try {      
	    		    String data = br.readLine();
	    		    Log.e("Test", "gettings file lines " + data);
	    		    if (data == null) {
	    		    	data = "";
	    		    }

					return data;
	    		} catch (IOException e) {
	    		    e.printStackTrace();
	    		}
			} catch (FileNotFoundException nop){
				return "";
			}
			
		}
		

		Log.e("Test", "file does not exist return empty string");
		return "";

    }
    
  //end save and read from file
	
	//static activity
    static Activity _this;
}
