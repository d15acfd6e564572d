/*
 * Shows a splash screen, reads the same gua-pin.txt line as SetupPinActivity and decides how to
 * continue. With a connection, as reported by functions.checkInternetConnection, a second field of
 * "1" opens a PIN dialog. Otherwise a background thread waits briefly, opens StandbyActivity and
 * finishes this activity. Without a connection, a non-cancelable dialog offers to retry by
 * relaunching this activity or to go to the home screen. The static _this is set in onCreate
 * before get_pincode runs and is cleared in onDestroy.
 */
package com.au.cyvedex.guardian;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public class SplashActivity extends Activity
{
	
	// This is the time (in milliseconds) we want our splash screen to display.
	protected int _splashTime = 8;
	Thread splashTread;
	static Activity _this;
	String pincode_from_txt = "";
	String pincode_setalarm_active;
	String pincode_stopalarm_active;
	/**
	 * Counts wrong PIN entries; it is only ever incremented.
	 */
	int login_fail = 0;
	private Functions functions = new Functions();
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.v("1234", "hi from splash");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.splash);
        //hide the notification bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,    
    						      WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	if (Build.VERSION.SDK_INT > 9)
    	{
    	    // On SDK versions above 9, permitAll disables the thread-policy checks for the main
    	    // thread.
    	    StrictMode.ThreadPolicy policy = 
    	        new StrictMode.ThreadPolicy.Builder().permitAll().build();
    	    StrictMode.setThreadPolicy(policy); 
    	}
	    Toast.makeText(getApplicationContext(), "Loading...please wait.", Toast.LENGTH_SHORT).show();
        _this = this;
	    
        //get the pin code from the file
		String pincode_str = get_pincode();	
 		Log.v("1234", "pincode loaded");
 		
 		//if no pin set yet then move on   
 		if (pincode_str.equalsIgnoreCase(""))
		{	
			Log.v("1234", "no pin code set ");
			// With no PIN the flag is "0", so the check further down skips the PIN dialog.
			pincode_setalarm_active = "0";
		}
 		
 		else
 		{
 			// Only the PIN and the second field are read here; the third field is not used in this
 			// activity.
 			String[] pincode_array = pincode_str.split(",");
	        if (pincode_array[0] != null && pincode_array[0] != "")
	        {
	        	pincode_from_txt = pincode_array[0];
	        }
	        if (pincode_array[1] != null && pincode_array[1] != "")
	        {
	        	pincode_setalarm_active = pincode_array[1];
	     		Log.v("1234", "pin start active "+pincode_setalarm_active);

	         }
 		}
 		  
		//check for an internet connection before moving on
		if (functions.checkInternetConnection(_this))
		{
			if (pincode_setalarm_active.equals("1"))
			{
				//if a pin request is checked
				Log.v("1234", "request the  pin to proceed  ");
				// Passing false adds no Cancel button, so the dialog offers only Ok and Logout.
				run_pin_check(false);
			}
			else
			{
				Log.v("1234", "no pin required  ");

 		      	// The thread waits _splashTime on its own monitor. Its finally block starts
 		      	// StandbyActivity and finishes this activity even if the wait is interrupted.
 		      	splashTread = new Thread()
 		      	{
 		           @Override
 		           public void run() 
 		           {
 		              try
 		              {
 		                 synchronized(this)
 		                 {
 		                    // Wait given period of time
 		                    wait(_splashTime);
 		                 }
 		              }
 		              catch(InterruptedException ex)
 		              { 
 		            	 Log.v("1234", "error");
 		              }
 		              finally 
 		              {
 	                      // Run next activity
		    		     Intent myIntent = new Intent(_this, StandbyActivity.class);
    	                 _this.startActivity(myIntent);
 		                 finish();
 		              }

 		         
 		            }
 		       };

 		    splashTread.start();
	
            }
 		}
 		
		//if no internet connection is available then allow the user to exit
		else
		{
			Dialog dialog = new Dialog(this,R.style.cust_dialog);
			dialog.setContentView(R.layout.maindialog);
			dialog.setTitle("Internet Connection");
			// Non-cancelable, so the dialog stays until one of its two buttons starts another
			// activity.
			dialog.setCancelable(false);

			TextView text  = (TextView) dialog.findViewById(R.id.TextView01);
			text.setText("For this service to run properly you must have an active internet connection"); 
			Button btn_yes = (Button) dialog.findViewById(R.id.yes);
			btn_yes.setText("Try Again");
			btn_yes.setOnClickListener(new OnClickListener()
			{
            @Override
			public void onClick(View v) 
			{
    		       // Starts a new SplashActivity that repeats the connection and PIN checks; this
    		       // instance is not finished.
    		       Intent myIntent = new Intent(_this, SplashActivity.class);
   	               _this.startActivity(myIntent);
            }            
            });

			Button btn_no = (Button) dialog.findViewById(R.id.no);
			btn_no.setText("Close");
			btn_no.setOnClickListener(new OnClickListener()
			{
      
				@Override
				public void onClick(View v) 
				{
					// Sends the user to the home screen with a new-task HOME intent.
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_HOME);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}

            });

			dialog.show();
		}
		
		
    }
    
    
    @Override
    public void onResume() 
    {
        super.onResume();
        overridePendingTransition (android.R.anim.fade_in, android.R.anim.fade_out);
    }
    
   @Override public void onDestroy() 
    {
        super.onDestroy();
        Log.e("Test","splash destroyed");
        // Clears the static reference, so it no longer points at the destroyed activity.
        _this = null;
        splashTread = null;
    }
   
   /**
    * Same logic as SetupPinActivity.get_pincode, returning the first line or "" when the file is
    * missing or empty.
    */
   private String get_pincode()
   {
		String str = null;
		 
		Log.e("Test","going to get pin file");
		//read the file 
		File pinfile = _this.getFileStreamPath("gua-pin.txt");
		if (pinfile.exists())
		{
			Log.e("Test","file exists");
			FileInputStream fis = null;
			try
			{
				fis = _this.openFileInput("gua-pin.txt");
			}
			catch (FileNotFoundException e2) 
			{
				Log.e("Test","error reading pin file");
				e2.printStackTrace();
			}
			InputStreamReader in = new InputStreamReader(fis);
			BufferedReader br = new BufferedReader(in);
			try 
			{
				str = br.readLine();
				br.close();
			} 
			catch (IOException e2)
			{
				e2.printStackTrace();

			}
		}
		else
		{
			Log.e("Test","file not exists");
			str = "";
		}
		return str == null ? "" : str;
   }
   
   /**
    * cancel decides whether a Cancel button is added. Each wrong PIN increments login_fail, shows
    * a toast and opens a new dialog with cancel false.
    */
   public void run_pin_check( boolean cancel)
   {	
		 AlertDialog.Builder alert = new AlertDialog.Builder(this);

		 alert.setTitle("Enter PIN to login");
		 alert.setMessage("Pleae enter your PIN to login");
		 
		 // Set an EditText view to get user input 
		 final EditText input = new EditText(this);
		 input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		 input.setTransformationMethod(PasswordTransformationMethod.getInstance());

		 alert.setView(input);
		 alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
		 {
		   public void onClick(DialogInterface dialog, int whichButton) 
		   {
		      String value = input.getText().toString();
		 
		      //compare with the stored pin
		      if (value.equals(pincode_from_txt)) 
		      {
		       	                 //advance to next screen
       			    		     Intent myIntent = new Intent(_this, StandbyActivity.class);
			    	                 // A correct PIN starts StandbyActivity; this activity is not
			    	                 // finished here.
			    	                 _this.startActivity(myIntent);
       		    	   
		       }
		      else 
		      {
		    	  login_fail++;
		           Toast.makeText(getApplicationContext(), "PIN is incorrect", Toast.LENGTH_SHORT).show();
		           run_pin_check(false);
		      }

		  } 
		});
		
		if (cancel)
		{	
		   alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
		   {
		     public void onClick(DialogInterface dialog, int whichButton) 
		    	 {
		         //nothing happens
		    	}
		   });
		}
		
		// Logout and delete the stored files
		alert.setNeutralButton("Logout", new DialogInterface.OnClickListener() {
			// Deletes the five stored files and opens MainActivity; unlike SetupPinActivity's
			// Logout, no server call is made.
			public void onClick(DialogInterface dialog, int whichButton) 
		    {
		    	//delete the files
				File dir = getFilesDir();
		    	   File user = new File(dir, "gua-rid.txt");
		    	   File numbers = new File(dir, "gua-safety-numbers.txt");
		    	   File user_file = new File(dir, "gua-user.txt");
		    	   File gcm = new File(dir, "gua-gcm.txt");
		    	   File pin = new File(dir, "gua-pin.txt");
		    	   user.delete();
		    	   numbers.delete();
		    	   user_file.delete();
		    	   gcm.delete();
		    	   pin.delete();

		    	   Intent myIntent = new Intent(_this, MainActivity.class);
		    	   _this.startActivity(myIntent);
				
		   }
		});
		alert.show();
   }
  
}
