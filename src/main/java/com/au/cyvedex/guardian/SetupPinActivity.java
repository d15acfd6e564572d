/*
 * Lets the user create a PIN or, once one exists, change it and switch two on/off flags. All three
 * values are kept as one comma-separated line in the private file gua-pin.txt. onCreate reads that
 * line through get_pincode, splits it into the PIN and two "0"/"1" flags, and shows either the
 * new-PIN fields or the toggles with a Change button. The toggle listeners and the Save branch of
 * MenuButtonOnClick rebuild the whole line from pincode_from_txt and the two state fields, then
 * write it back with save_pin. The static _this must be assigned before get_pincode or save_pin
 * runs, because both read and write the file through it.
 */
package com.au.cyvedex.guardian;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class SetupPinActivity extends Activity
{
	ToggleButton pin_toggle1;
	ToggleButton pin_toggle2;
	TextView     start_text;
	TextView     stop_text;
	Button       change_btn;
	String       pin1;
	String       pin2 ;
	EditText     my_pin1,my_pin2,my_oldpin;
	/**
	 * Stored PIN from the file, left as "" when no PIN exists; every saved line and every PIN
	 * comparison in this class uses it.
	 */
	String       pincode_from_txt = "";
	String       oldpin;
	/**
	 * Raw flag strings from the file's second and third fields; they stay null when no PIN is
	 * stored.
	 */
	String       pincode_setalarm_active;
	String       pincode_stopalarm_active;
	/**
	 * Current "0"/"1" states of the two toggles, kept so that changing one toggle can rewrite the
	 * line without losing the other.
	 */
	String       pin_toggle1_state;
	String       pin_toggle2_state;
	/**
	 * Static context that get_pincode (a static method) and save_pin use for file access.
	 */
	public static Context _this;
	private Functions functions = new Functions();
	
	@SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Log.e("Test", "hi from login");
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.setup_pin);
		//hide the notification bar
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,    
	    							WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Must come before get_pincode below, which dereferences _this.
		_this = this;
			    
		my_oldpin  = (EditText)   findViewById(R.id.oldpin);
		my_pin1    = (EditText)   findViewById(R.id.pin1);
		my_pin2    = (EditText)   findViewById(R.id.pin2);
		pin_toggle1 = (ToggleButton) findViewById(R.id.pin_toggle1);
		pin_toggle2 = (ToggleButton) findViewById(R.id.pin_toggle2);
		start_text = (TextView)     findViewById(R.id.start_alrm_text);
		stop_text  = (TextView)     findViewById(R.id.stop_alrm_text);
		change_btn = (Button)       findViewById(R.id.B_change);
		
		//get the pin code from the file
		String pincode_str = get_pincode();	
 		Log.v("1234", "pincode loaded");
 			
		//if no pin set yet make the pin section visible
		if (pincode_str.equalsIgnoreCase(""))
		{	
			Log.v("1234", "no pin code set ");
			my_oldpin.setVisibility(View.GONE);
			pin_toggle1.setVisibility(View.GONE);
			pin_toggle2.setVisibility(View.GONE);
			start_text.setVisibility(View.GONE);
			stop_text.setVisibility(View.GONE);
			pin_toggle1_state = "0";
			pin_toggle2_state = "0";
			change_btn.setVisibility(View.GONE);
		}
		//if the user has set a pin number already user can change there current settings
		//but they will be asked to confirm with the current pin
		else
		{	
			change_btn.setVisibility(View.VISIBLE);
			my_oldpin.setVisibility(View.GONE);
			my_pin1.setVisibility(View.GONE);
			my_pin2.setVisibility(View.GONE);
			Button save_btn = (Button)  findViewById(R.id.B_save);
		    save_btn.setVisibility(View.GONE);
			
		    // For the line "1234,1,0" this gives ["1234","1","0"]; indexes 1 and 2 are read below,
		    // so the line is expected to carry the three fields this class writes.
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
	        if (pincode_array[2] != null && pincode_array[2] != "")
	        {
	        	pincode_stopalarm_active = pincode_array[2];
	     		Log.v("1234", "pin stop active "+pincode_stopalarm_active);
	        }
	        
	        if (pincode_setalarm_active.equals("1"))
	        {
	        	// The toggles are restored before their listeners are attached further down, so
	        	// these setChecked calls do not trigger a save.
	        	pin_toggle1.setChecked(true);
	        	pin_toggle1_state = "1";
	        }
	        else
	        {
	        	pin_toggle1.setChecked(false);
	        	pin_toggle1_state = "0";

	        }
	        
	        if (pincode_stopalarm_active.equals("1"))
	        {
	        	pin_toggle2.setChecked(true);
	        	pin_toggle2_state = "1";
	        }
	        else
	        {
	        	pin_toggle2.setChecked(false);
	        	pin_toggle2_state = "0";

	        }
	        
    
		}
		
		
		
		// On each change, writes the full line with this toggle's new value in the second field.
		// For example, with PIN "1234" and toggle two at "0", switching this on writes "1234,1,0".
		pin_toggle1.setOnCheckedChangeListener(new OnCheckedChangeListener(){
		      String save_str = null;

		      @Override
		      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		      {
		    		if (pin_toggle1.isChecked())
		    		{
		    			pin_toggle1_state = "1";
		    			save_str = pincode_from_txt+",1,"+pin_toggle2_state;
		    		}	
		    		if (!pin_toggle1.isChecked()){
		    			save_str = pincode_from_txt+",0,"+pin_toggle2_state;
		    			pin_toggle1_state = "0";	    			

		    		}
		    		save_pin(save_str);

		      }    
		});
		

		
		// Mirrors the first listener but rewrites the third field; with PIN "1234" and toggle one
		// at "1", switching this off writes "1234,1,0".
		pin_toggle2.setOnCheckedChangeListener(new OnCheckedChangeListener(){
		      String save_str = null;

		      @Override
		      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		      {
		    		if (pin_toggle2.isChecked())
		    		{
		    			pin_toggle2_state = "1";
		    			save_str = pincode_from_txt+","+pin_toggle1_state+",1";
		    		}	
		    		if (!pin_toggle2.isChecked()){
		    			save_str = pincode_from_txt+","+pin_toggle1_state+",0";
		    			pin_toggle2_state = "0";	    			

		    		}  
		    		save_pin(save_str);
				}
		});
	}
	
	@Override
	public void onRestart()    
	 {
		super.onRestart();
		// Whenever this activity restarts after being stopped, it opens StandbyActivity with
		// check_pin set to true.
		Intent myIntent = new Intent(this, StandbyActivity.class);
		Bundle b = new Bundle();
		b.putBoolean("check_pin", true);
		myIntent.putExtras(b);
		startActivity(myIntent);
	 }
	
	
	 @Override
	    public void onResume() 
	    {
	        super.onResume();
	        overridePendingTransition (android.R.anim.fade_in, android.R.anim.fade_out);
	    }
	 
	 
	 /**
	  * Shows a numeric password dialog. A correct PIN writes the line with the flag chosen by
	  * toggletype set to "1", while a wrong one shows a toast and starts a fresh SetupPinActivity.
	  * Logout clears the stored files and returns to MainActivity.
	  */
	 public void run_pin_check(final String toggletype)
	 {	
		 AlertDialog.Builder alert = new AlertDialog.Builder(this);

		 alert.setTitle("Enter Pin");
		 alert.setMessage("Please enter pin to activate");
		 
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
	     String save_str = null;

		   if (value.equals(pincode_from_txt)) 
		   {
		      if (toggletype =="start")
		      {
	      	     save_str = pincode_from_txt+",1,"+pin_toggle2_state;
		      }
		      if (toggletype =="stop")
		      {
		         save_str = pincode_from_txt+","+pin_toggle1_state+",1";
			  }
		      save_pin(save_str);
		    	
		   }
		   else 
		   {
	           Toast.makeText(getApplicationContext(), "PIN is incorrect", Toast.LENGTH_SHORT).show();
	           Intent myIntent = new Intent(_this, SetupPinActivity.class);
	    	   _this.startActivity(myIntent);
		   }

		  } 
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
		{
		public void onClick(DialogInterface dialog, int whichButton) 
		{
		    //nothing happens
		}
		});
		
		// Logout and delete the stored files
		alert.setNeutralButton("Logout", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) 
		    {
		    	//delete the files
				File dir = getFilesDir();
				// The finally block deletes the five files and opens MainActivity even when logout
				// throws.
				try
		    	{
		    		logout();
		    		
		    	}
		    	catch(Exception e)
		    	{
		    		e.printStackTrace();
		    			    		
		    	}
		    	finally
				{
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
				
		   }
		});

		alert.show();
	 }
	 
		public void logout()
		{
				// Sends the value "000" through ServerUtilities.setup_device for this activity.
				ServerUtilities.setup_device(SetupPinActivity.this, "000");
		}
		
		  //menu options for each button action (set in layout)
	      public void MenuButtonOnClick(View v) 
	      {
	    	  	  
	          // Dispatches on the clicked view's id; the layout routes several buttons to this one
	          // method.
	          if(v.getId() == R.id.B_back)
	          {
	               Intent myIntent = new Intent(this, SettingsActivity.class);
	               startActivity(myIntent);
	          }

	          if(v.getId() == R.id.B_change)
	          {
		           // Switches to edit mode: the old-PIN and new-PIN fields and Save appear, while
		           // the toggles, their labels and Change are hidden.
		           functions.layout_touch_hide_keyboard(this, (LinearLayout)findViewById(R.id.setuppin));

	        	   my_oldpin.setVisibility(View.VISIBLE);
			       my_pin1.setVisibility(View.VISIBLE);
			       my_pin2.setVisibility(View.VISIBLE);
			       Button save_btn = (Button)  findViewById(R.id.B_save);
			       save_btn.setVisibility(View.VISIBLE);
			       change_btn.setVisibility(View.GONE);
       		       pin_toggle1.setVisibility(View.GONE);
       			   pin_toggle2.setVisibility(View.GONE);
       			   start_text.setVisibility(View.GONE);
       			   stop_text.setVisibility(View.GONE);
       			   
       			   
       		}
	          
	          if(v.getId() == R.id.B_save)
		      {
	        	  // Every check below runs and may show its own toast; the PIN is saved only if
	        	  // none of them clears valid.
	        	  boolean valid = true;
	        	  Log.e("Test","save pin clicked");
				     
			    	Log.e("Test","debug 1");
				    	  
				    pin1 = my_pin1.getText().toString();
				    pin2 = my_pin2.getText().toString();
				    	  
				    // The old PIN is required only when a PIN is already stored.
				    if (pincode_from_txt.equalsIgnoreCase("")) 
				    {  		  
				    }
				    else
				    {		   
				      oldpin = my_oldpin.getText().toString();
				      if ( !oldpin.equals(pincode_from_txt) )  
				      {
				    	  valid = false;
				    	  Toast.makeText(getApplicationContext(), "Old pin is incorrect", Toast.LENGTH_SHORT).show();
				      }
				      if ( oldpin.isEmpty() )
				      {
				    	  valid = false;
				    	  Toast.makeText(getApplicationContext(), "Please enter old pin", Toast.LENGTH_SHORT).show();
				      }					     
				     }
				     if (pin2.isEmpty() )	  
				     {
					      valid = false;
				    	  Toast.makeText(getApplicationContext(), "Please reenter new pin", Toast.LENGTH_SHORT).show();
				     }	
				     // Each entry needs at least four characters; no upper limit is checked. For
				     // example, "123"/"123" fails here and nothing is written.
				     if (pin1.length() < 4 || pin2.length() < 4)
				     {
					      valid = false;
				    	  Toast.makeText(getApplicationContext(), "pins must be 4 numbers.", Toast.LENGTH_SHORT).show();
				     }
					 if(!pin1.equals(pin2))
					 {
						 Log.e("Test"," pins do not match");
					 	 Toast.makeText(getApplicationContext(), "New pins do not match", Toast.LENGTH_SHORT).show();
						 valid = false;
					 }
			        Log.e("Test","pin1 length "+pin1.length());
				    Log.e("Test","pin2 length "+pin2.length());
				    // Keeps the current toggle states; on a first setup both are "0", giving for
				    // example "5678,0,0".
				    String save_str = pin1+","+pin_toggle1_state+","+pin_toggle2_state;
				    if (valid)
				    {
				    		  save_pin(save_str);
		                      Toast.makeText(getApplicationContext(), "Pin saved.", Toast.LENGTH_SHORT).show();
	   	   	                  // Relaunching reloads the file, so the screen reopens in toggle mode
	   	   	                  // with the new PIN.
	   	   	                  Intent myIntent = new Intent(this, SetupPinActivity.class);
	   	   	                  startActivity(myIntent);
				    		  
				    		  
				    	  
				    }
				    
		       }
	          
	          
	      }

   /**
    * Returns the first line of gua-pin.txt, or "" when the file does not exist or is empty.
    * Because it reads through _this, it needs onCreate to have set that field first.
    */
   private static String get_pincode()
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
		// readLine returns null on an empty file; that case is returned as "" so callers can test
		// with equalsIgnoreCase("").
		return str == null ? "" : str;
   }

	/**
	 * Replaces the whole content of gua-pin.txt with save_str, written without a trailing newline.
	 * MODE_PRIVATE overwrites the file rather than appending. IO errors are only printed.
	 */
	private void save_pin(String save_str)
    {
    	File dir = _this.getFilesDir();
		File file = new File(dir, "gua-pin.txt");
		if (!file.exists())
		{
			try
			{
				file.createNewFile();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			Log.i("Guardian App", "new file made");
		}
    	
		FileOutputStream fos;
		try 
		{
			fos = _this.openFileOutput("gua-pin.txt", Context.MODE_PRIVATE);
			Log.i("Guardian App", "file is saved with pin in it");
			try
			{
			   // getBytes uses the platform's default charset.
			   fos.write(save_str.getBytes());
			   fos.close();
			    
			}catch (IOException e)
			{
				e.printStackTrace();
			}	
		 }
		catch (FileNotFoundException e1) 
		{
			Log.i("Guardian App", "file not found error");
			e1.printStackTrace();
		}
    }


}
