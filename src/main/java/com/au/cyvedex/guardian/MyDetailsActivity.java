/*
 * Shows a profile form prefilled from the private "UserDetails" preferences, and lets the user
 * edit name, email and phone and send them to the server through ServerUtilities.update_user. The
 * edits are kept locally only when the server reports success. A single click handler dispatches
 * on the button id: navigation buttons start other screens, save validates and submits, and logout
 * asks for confirmation before resetting the device registration and deleting local files. Coming
 * back from the background always goes through the standby screen with a pin check flag. The
 * loading image is shown on every click and hidden by the save and dialog outcomes or by onResume.
 */
package com.au.cyvedex.guardian;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class MyDetailsActivity extends Activity {
	String name;
	String phone;
	String email;
	String password;
	String image_string;
	/**
	 * Kept so the anonymous dialog listener and the file helpers can reach this activity as a
	 * Context.
	 */
	Activity _this;
	SharedPreferences UserDetails;
	private Functions functions = new Functions();
	
	public ImageView loadImgView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.e("Test","hi from standby");
		
		setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		setContentView(R.layout.my_details);
		_this = this;
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Lifting all thread-policy checks lets the synchronous work done in the click handlers
		// run on the main thread without StrictMode complaints.
		if (android.os.Build.VERSION.SDK_INT > 9) {
	      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	      StrictMode.setThreadPolicy(policy);
	    }
		
		loadImgView = (ImageView)findViewById(R.id.loading_image);
		
		UserDetails = getApplicationContext().getSharedPreferences("UserDetails", Context.MODE_PRIVATE); // Get user prefs
		
		//saving the layout for functions
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.mydetails);
		functions.layout_touch_hide_keyboard(this, layout);
		
		my_name_view = (EditText)findViewById(R.id.name);
		my_email_view = (EditText)findViewById(R.id.email);
		my_phone_view = (EditText)findViewById(R.id.phone);
		my_password_view = (EditText)findViewById(R.id.password);
		
		// These keys are the same ones written after a successful save, so the form shows the last
		// values the server accepted.
		String name_from_pref = UserDetails.getString("Name", "");
		my_name_view.setText(name_from_pref);
		
		String email_from_pref = UserDetails.getString("Email", "hi");
		my_email_view.setText(email_from_pref);
		
		String phone_from_pref = UserDetails.getString("Phone", "hi");
		my_phone_view.setText(phone_from_pref);
		
		
		
		Log.e("Test", "name " + name_from_pref);
		Log.e("Test", "email " + email_from_pref);
		Log.e("Test", "ph " + phone_from_pref);
	}
	
	/**
	 * Each return from the background starts standby with check_pin set to true, so the pin is
	 * checked before these details are visible again; this activity stays in the back stack
	 * beneath it.
	 */
	public void onRestart() {
		   super.onRestart();
		   
	   //set to check pin and go to the standby page to check the pin first
	   Intent myIntent = new Intent(this, StandbyActivity.class);
	   Bundle b = new Bundle();
	   b.putBoolean("check_pin", true);
	   myIntent.putExtras(b);
	   
	   startActivity(myIntent);
	}
	
	//called when any button on page is clicked
		public void MenuButtonOnClick(View v) {
			
			// Shown for every button, including the navigation ones; onResume hides it again when
			// the user comes back.
			loadImgView.setVisibility(View.VISIBLE);
			
			
			//if back clicked
			if(v.getId() == R.id.B_back){
					Intent myIntent = new Intent(this, SettingsActivity.class);
					startActivity(myIntent);
			}
			//if change password clicked
			if(v.getId() == R.id.B_change_password){
					Log.e("Test","change password clicked");
					Intent myIntent = new Intent(this, ChangeAccountPasswordActivity.class);
					startActivity(myIntent);
			}
			
			//if change image clicked
			if(v.getId() == R.id.B_update_image){
				Intent myIntent = new Intent(this, CameraActivity.class);
				startActivity(myIntent);
			}
			
			//if save clicked
			if(v.getId() == R.id.B_save){
					
					Log.e("Test","save clicked");
					
					name = my_name_view.getText().toString();
					email = my_email_view.getText().toString();
					phone = my_phone_view.getText().toString();
					
					// Trimming makes whitespace-only input count as empty, so "  " becomes "" and
					// fails validation.
					name = name.trim();
					email = email.trim();
					phone = phone.trim();
					
					boolean valid = true;
					if (name.isEmpty()) {
						valid = false;
						Log.e("Test","name is empty");
					}
					if (email.isEmpty()) {
						valid = false;
						Log.e("Test","email is empty");
					}
					if (phone.isEmpty()) {
						Log.e("Test","phone is empty");
						valid = false;
					}
					
					Log.e("Test","valid " + valid);
					
					
					// Built before validation and only logged after a successful save; it is not
					// written to the file here.
					String user_string = name + "," + email + "," + phone + "," + password;
					
					//http update user details on server
					if (valid) {
						// Starts at 0 so that an exception from update_user falls through to the
						// generic "Error saving" branch; 1 means saved and 2 shows the
						// number-in-use message.
						int user_updated = 0;
						try {
							user_updated = ServerUtilities.update_user(this, name, phone, email);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						Log.e("Test","user_updated "  + user_updated);
						if (user_updated ==1) {
							// Preferences change only after the server returns 1, so the local
							// copy holds only accepted values; commit writes synchronously before
							// the toast.
							SharedPreferences.Editor prefEditor = UserDetails.edit();
					  		prefEditor.putString("Name",name);
					  		prefEditor.putString("Email",email);
					  		prefEditor.putString("Phone",phone);
					  		prefEditor.commit();
					  		
					  		
							Log.e("Test","user_string " + user_string);
							
							Log.e("Test","all saved ");
							
							loadImgView.setVisibility(View.GONE);
							Toast.makeText(getApplicationContext(), "Your Details Saved", Toast.LENGTH_SHORT).show();
							//hide keyboard
							functions.hideSoftKeyboard(this);
						}
						else if (user_updated ==2) {
							loadImgView.setVisibility(View.GONE);
							Toast.makeText(getApplicationContext(), "Not Saved - number may be in use", Toast.LENGTH_SHORT).show();
						}
						else {
							loadImgView.setVisibility(View.GONE);
							Toast.makeText(getApplicationContext(), "Error saving", Toast.LENGTH_SHORT).show();
						}
					} else {
						loadImgView.setVisibility(View.GONE);
						Toast.makeText(getApplicationContext(), "Please check all fields", Toast.LENGTH_SHORT).show();
					}
					
					
			}
			
			//if logout clicked
			if(v.getId() == R.id.B_logout){
				Log.e("Test","logout");
				
				
				  AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				  dialog.setTitle("Logout");
				  dialog.setMessage("Are you sure? \nThe app will not work until you log back in");
				  // Not cancelable, so the dialog closes only through Yes or No, and the No
				  // handler can hide the loading image.
				  dialog.setCancelable(false);
				  dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int id) {

					  // The finally block deletes the files and opens the intro screen even if
					  // logout throws, so the device is left logged out locally either way.
					  try {
						logout();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
					
					
					  //delete all the files
					  	File dir = getFilesDir();
					  	File file1 = new File(dir, "gua-rid.txt");
					  	File file2 = new File(dir, "gua-safety-numbers.txt");
					  	File file3 = new File(dir, "gua-user.txt");
					  	File file4 = new File(dir, "gua-gcm.txt");
						file1.delete();
						file2.delete();
						file3.delete();
						file4.delete();
					  	
					  	//then go to login page
						 Log.e("Test","logout");
						   Intent myIntent = new Intent(_this, IntroActivity.class);
			               _this.startActivity(myIntent);
					}
				  }
				  });
				  dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
					   // Nothing else hides the loading image when logout is declined, so it is
					   // hidden here before the dialog closes.
					   loadImgView.setVisibility(View.GONE);
				    dialog.cancel();
				   }
				  });
				  AlertDialog alert = dialog.create();
				  alert.show();
			}
			
		
		}
		
		@Override
		public void onResume() {
			super.onResume();
		    
		    Log.v("1234","act resumed ");
		    // Hides the loading image left visible by a navigation button once the user returns to
		    // this screen.
		    loadImgView.setVisibility(View.INVISIBLE);
		    
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
		
		// Delete any saved info on server and set new ' no gcm id '
		public void logout() {
	    	try {
			    		ServerUtilities.setup_device(this, "000");
			} catch (Exception e2) {
					e2.printStackTrace();
			} 
	    }
		
		/**
		 * Overwrites gua-user.txt in private mode with the given string; IO errors are printed
		 * rather than reported, so whenever the method returns, it returns true.
		 */
		public boolean save_on_phone(String user_string) {
			String FILENAME = "gua-user.txt";
			
			//write to the text file
	    	
			FileOutputStream fos = null;
			
	    	try {
				fos = _this.getApplicationContext().openFileOutput(FILENAME, Context.MODE_PRIVATE);
				Log.i("Guardian App","file is saved with user details in it");
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
			try {
				
				fos.write(user_string.getBytes());
				fos.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return true;
		}
		
		
		/**
		 * Returns only the first line of gua-user.txt. It returns "" when the file is missing or
		 * empty, when opening fails, or when readLine throws, because the last case falls through
		 * to the final return.
		 */
		private String get_user() {
			
			Log.e("Test","going to read from file");
			
			File file = getFileStreamPath("gua-user.txt");
			
			if (file.exists()) {
				Log.e("Test","file exists will get");
				
				String data;
				
				try {
					Log.e("Test","going to try read");
					FileInputStream fis = _this.openFileInput("gua-user.txt");
					InputStreamReader in = new InputStreamReader(fis);
					BufferedReader br = new BufferedReader(in);
					try {
						data = br.readLine();
						Log.e("Test","getting file lines "+ data);
						
						if (data == null) {
							data = "";
						}
						
						return data;
					} catch (IOException e) {
						e.printStackTrace();
					}
					
				} catch (FileNotFoundException e1) {
					return "";
				}
				
			
			}
			Log.e("Test","file does not exist return empty string");
			return "";
		}
		
		/**
		 * Bound in onCreate and read by the save branch to collect the edited values.
		 */
		EditText my_name_view;
		EditText my_email_view;
		EditText my_phone_view;
		EditText my_password_view;
		EditText my_username_view;

		String[] user_array;
	}
