/*
 * Lets the user change the account password from three text fields. On save, MenuButtonOnClick
 * checks the fields in order and shows a toast for the first missing one. It then checks that the
 * new passwords match and have at least four characters before calling ServerUtilities.change_pass
 * with the trimmed old and new values. Every restart sends the user to the standby screen with the
 * PIN check requested.
 */
package com.au.cyvedex.guardian;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

public class ChangeAccountPasswordActivity extends Activity {
	
	private Functions functions = new Functions();
	/**
	 * Static reference to the latest instance, assigned in onCreate.
	 */
	static Activity _this;
	String oldpass,newpass1,newpass2;
	
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("Test", "hi from change pass");
		// no rotating
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
				
		setContentView(R.layout.change_password); 
		_this = this;

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.changepassword);
		functions.layout_touch_hide_keyboard(this, layout);

   
	
	}
	/**
	 * Unlike CameraActivity there is no flag here, so each restart of this screen asks for the
	 * PIN.
	 */
	public void onRestart() {
		  super.onRestart();
		  Intent myIntent = new Intent(this, StandbyActivity.class);
		  Bundle b = new Bundle();
		  b.putBoolean("check_pin", true);
		  myIntent.putExtras(b);
		  startActivity(myIntent);
		 }
	public void MenuButtonOnClick(View v) {
	
		if (v.getId() == R.id.B_mydetails){
			// Navigate to screen
			Intent myIntent = new Intent(this, MyDetailsActivity.class);				
			startActivity(myIntent);
		}
		// The two id checks are separate ifs, but a view has a single id, so at most one branch
		// runs.
		if (v.getId() == R.id.B_save){
			boolean valid=true;
			//clean the param variable if user pressed save more then one
			oldpass ="";
			newpass1="";
			newpass2="";
			Log.e("Test", "save clicked");
			EditText old_pass =(EditText) findViewById(R.id.oldpass);
			EditText newpass_1 =(EditText) findViewById(R.id.pass1);
			EditText newpass_2 =(EditText) findViewById(R.id.pass2);
			Log.e("Test", "debug 1");
			oldpass =old_pass.getText().toString();
			Log.e("Test", "old pass length "+oldpass.length());
			newpass1 =newpass_1.getText().toString();
			newpass2 =newpass_2.getText().toString();
			
			// Emptiness is tested before trimming, so an entry of only spaces passes here and
			// becomes an empty string.
			if(oldpass.isEmpty()){
				valid=false;
				Log.e("Test", "old pass is empty");
				Toast.makeText(getApplicationContext(), "Please enter old password", Toast.LENGTH_SHORT).show();
			}
			else{
				//no spaces before ore after password
				oldpass=oldpass.trim();
			}
			// Each of the three presence checks runs only if the ones before it passed, so at most
			// one of their toasts appears.
			if(valid){
				if(newpass1.isEmpty()){
					valid=false;
					Log.e("Test", "newpass1 is empty");
					Toast.makeText(getApplicationContext(), "Please enter new password", Toast.LENGTH_SHORT).show();
				}
				else{
					//no spaces before ore after password
					newpass1 = newpass1.trim();
				}
			}
			if(valid){
				if(newpass2.isEmpty()){
					Log.e("Test", "newpass2 is empty");
					Toast.makeText(getApplicationContext(), "Please enter password again", Toast.LENGTH_SHORT).show();
					valid=false;
				}
				else{
					//no spaces before ore after password
					newpass2 = newpass2.trim();
				}
			}
			// Both checks run, so a short mismatched pair shows two toasts; length is measured
			// after trimming, so " abc " counts as 3 and fails.
			if(valid){
				if(!newpass1.equals(newpass2)){
					Log.e("Test", "new passwords do not match");
					Toast.makeText(getApplicationContext(), "New Passwords do not match", Toast.LENGTH_SHORT).show();
					valid=false;
				}
				if(newpass1.length()<4){
					Toast.makeText(getApplicationContext(), "Password must be atleast 4 char", Toast.LENGTH_SHORT).show();
					valid=false;
				}
				
			}
				Log.e("Test", "newpass1 length "+newpass1.length());
				Log.e("Test", "newpass2 length "+newpass2.length());
				Log.e("Test", "oldpass length "+oldpass.length());
				Log.e("Test", "valid "+valid);
				Log.e("Test", "pw are trimmed and ready");
			if(valid){
				
				// Any false result is reported as a wrong old password; the fields are not cleared
				// in either case.
				boolean pass_changed =ServerUtilities.change_pass(this, oldpass, newpass1);
				
				if(pass_changed){
					
					Toast.makeText(getApplicationContext(), "Password Saved", Toast.LENGTH_SHORT).show();
				}
				else{
					
					Toast.makeText(getApplicationContext(), "Old password incorrect, please try again", Toast.LENGTH_SHORT).show();
				}
			}
		}
		
	}

	/**
	 * Applies a fade-in and fade-out transition each time the screen resumes.
	 */
	public void onResume() {
		 super.onResume();
		 
		     overridePendingTransition(android.R.anim.fade_in,
		       android.R.anim.fade_out);
		}
}
