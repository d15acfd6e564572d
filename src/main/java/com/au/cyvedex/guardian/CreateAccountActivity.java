/*
 * Collects name, email, phone and password on the first account screen, checks them, stores them
 * in the "UserDetails" preferences and asks ServerUtilities.register to create the account. On a
 * result of 1 it writes the details and the GCM registration id to private files, sends the id
 * with ServerUtilities.setup_device and moves to CreateAccountCameraActivity; on 0 it shows a
 * toast. The preferences it writes, including PaidUser, are read again by
 * CreateAccountBroadcastActivity. onCreate must run first, since MenuButtonOnClick uses the
 * UserDetails handle it opens.
 */
package com.au.cyvedex.guardian;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CreateAccountActivity extends Activity {

	GoogleCloudMessaging gcm;

	Context activityContext;
	/**
	 * Handle on the private "UserDetails" preferences, opened in onCreate;
	 * CreateAccountBroadcastActivity opens the same file to read and set PaidUser.
	 */
	SharedPreferences UserDetails;
	String name;
	String email;
	String phone;
	String password; //yes it will be saved plaintext on phone. try to make the password something unique

	String password2;
	String regid;
	String image_string;
	private Functions functions = new Functions();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("1234", "hi from create account");
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.create_account);
		activityContext = this;

		//to remove the top status bar
		final Window win = getWindow();
		win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// From API 10 up this lifts the thread's disk and network checks, so the file writes and
		// ServerUtilities calls made from the click handler on this thread are not flagged as
		// violations.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		//hide the bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);

		//implement soft keyboard closed for everything
		LinearLayout layout = (LinearLayout)findViewById(R.id.create);
		functions.layout_touch_hide_keyboard(this, layout);

		UserDetails = getApplicationContext().getSharedPreferences(
				"UserDetails", Context.MODE_PRIVATE);
	}

	/**
	 * Click handler shared by the screen's buttons, dispatched on the view id: B_back closes the
	 * screen, B_continue1 validates and registers. The registration id is read on every click,
	 * including Back.
	 */
	public void MenuButtonOnClick(View v) {


		String regId = CommonUtilities.getRegistrationId(this);
		boolean cont = true;
		// Stays 4 when register throws; being neither 1 nor 0, it leaves the screen as it is with
		// no toast.
		int registered = 4;

		if (v.getId() == R.id.B_back) {
			this.finish();
		}  

		else if (v.getId() == R.id.B_continue1) {
			//check internet
			boolean internet_connection = functions.checkInternetConnection(this);

			// With no connection the click does nothing and shows no message.
			if (internet_connection == true) //if there is a connection
			{
				Log.e("Test", "register clicked");

				//get the information
				EditText my_name_view = (EditText)findViewById(R.id.name);
				EditText my_email_view = (EditText)findViewById(R.id.email);
				EditText my_phone_view = (EditText)findViewById(R.id.phone);
				EditText my_password_view = (EditText)findViewById(R.id.password);
				EditText my_password_view2 = (EditText)findViewById(R.id.password2);


				// Trimming first means a field holding only spaces counts as empty.
				name = my_name_view.getText().toString().trim();
				email = my_email_view.getText().toString().trim();
				phone = my_phone_view.getText().toString().trim();
				password = my_password_view.getText().toString().trim();
				password2 = my_password_view2.getText().toString().trim();

				// Every check runs even after one fails, so each bad field adds its own toast and
				// cont only gathers the overall result.
				if(name.isEmpty()){
					cont = false;
					Toast.makeText(getApplicationContext(),
							"Please enter your name", Toast.LENGTH_SHORT).show();
				}
				if(email.isEmpty()){
					cont = false;
					Toast.makeText(getApplicationContext(),
							"Please enter your email", Toast.LENGTH_SHORT).show();
				}  
				if(phone.isEmpty()){
					cont = false;
					Toast.makeText(getApplicationContext(),
							"Please enter a username, should be your phone number", Toast.LENGTH_SHORT).show();
				}  
				else if  (phone.length()<5){
					// Only reached when phone is not empty: "1234" fails here with length 4, while
					// "12345" passes.
					cont = false;
					Toast.makeText(getApplicationContext(),
							"User number must be atleast 5 characters", Toast.LENGTH_SHORT).show();

				} 

				if(password.isEmpty()){
					cont = false;
					Toast.makeText(getApplicationContext(),
							"Please enter a password", Toast.LENGTH_SHORT).show();
				}
				if(password2.isEmpty()){
					cont = false;
					Toast.makeText(getApplicationContext(),
							"Please reenter a password", Toast.LENGTH_SHORT).show();
				}
				// Runs even for empty passwords, so a blank password field shows both the empty
				// toast and the length toast.
				if  ((password.length()<4) || (password2.length()<4)) {
					cont = false;
					Toast.makeText(getApplicationContext(),
							"Password must be atleast 4 char.", Toast.LENGTH_SHORT).show();

				} 						
				if (!password.equals(password2)){
					Log.e("Test", " passwords do not match");
					Toast.makeText(getApplicationContext(),
							"New Passwords do not match", Toast.LENGTH_SHORT).show();
					cont = false;
				}
				Log.e("Test", "name " + name);
				Log.e("Test", "email" + email);
				Log.e("Test", "phone " + phone);

				if (cont) //all fields are valid, so register						
				{
					// Details are stored before the server is asked, so they remain in preferences
					// even when register returns 0 or throws.
					SharedPreferences.Editor prefEditor = UserDetails.edit();
					prefEditor.putString("Name", name);
					prefEditor.putString("Email", email);
					prefEditor.putString("Phone", phone);
					prefEditor.putString("Password", password);
					prefEditor.putString("Gcm_regid", regId);
					// CreateAccountBroadcastActivity later sets this to true once a purchase is
					// found or completed.
					prefEditor.putBoolean("PaidUser", false); //to check to see if user is paid or free
					prefEditor.commit();



					// The existence of gua-rid.txt is only logged; nothing branches on it.
					File dir = getApplicationContext().getFilesDir();
					File file = new File(dir, "gua-rid.txt");

					if(file.exists() == true)
					{
						Log.e("Test", "file exists!");
					}

					try {
						registered = ServerUtilities.register(CreateAccountActivity.this, regId, name, phone, email, password);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					Log.e("Test", "registered " + registered);
					if (registered == 1) // user successfully set up - continue
					{
						try {
							gcm.register(regId);
						} catch (Exception e) {
							e.printStackTrace();
						}
						Log.e("Test", "initial success!");
						FileOutputStream fos = null; //initiate the fos var
						String FILENAME;
						String user_string; 

						FILENAME = "gua-user.txt";
						//convert variables to user_string
						user_string = name + "," + email + "," + phone + "," + password;

						//save details
						try {
							fos = activityContext.getApplicationContext().openFileOutput(FILENAME, Context.MODE_PRIVATE);
							Log.i("Guardian App", "file is saved with user details in it");
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						try {
							fos.write(user_string.getBytes());
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						//save the gcm regid locally in a file

						try {
							// The same stream variable is reused for gua-gcm.txt, which holds only
							// the registration id.
							fos = activityContext.getApplicationContext().openFileOutput("gua-gcm.txt", Context.MODE_PRIVATE);
							Log.i("Guardian App", "file is saved with gcm in it");
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						try {
							fos.write(regId.getBytes());
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}

						//send it to server to store there
						try {
							ServerUtilities.setup_device(CreateAccountActivity.this, regId);

						} catch (Exception e) {
							e.printStackTrace();
						}

						finally
						{
							// go on to the camera step, whether or not the device setup succeeded
							Intent myIntent = new Intent(CreateAccountActivity.this, CreateAccountCameraActivity.class);
							CreateAccountActivity.this.startActivity(myIntent);
						}

					} //if registered
					else if (registered == 0) {
						// A result of 0 means the number already exists; the user stays on this
						// screen to change it or go back.
						Toast.makeText(getApplicationContext(),
								"The number exists, try logging in.", Toast.LENGTH_SHORT).show();


					} //if reg id = 0


				}




			}



		} //B_continue		

	} 

}
