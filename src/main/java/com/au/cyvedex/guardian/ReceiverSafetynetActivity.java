/*
 * Shows the accounts linked to the current user as list rows, lets the user remove a link after
 * confirming, and lets them send a new link request by phone number. The list comes from the
 * "receiver_obj" extra as a JSON array string, or from ServerUtilities.associations when that
 * yields nothing. onResume starts a one-shot thread that posts load_data to the UI thread, which
 * fills the list. A successful removal or request starts a new instance of this activity so the
 * list is rebuilt. Server calls run on the main thread, which the StrictMode setting in onCreate
 * allows.
 */
package com.au.cyvedex.guardian;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceiverSafetynetActivity extends Activity {
	/**
	 * Static handle to the latest instance, set in onCreate; get_guid, get_numbers and
	 * save_numbers read files through it, so they need onCreate to have run first.
	 */
	static Activity _this;
	/**
	 * Rows from the server, one JSON object per association; null means nothing has been loaded
	 * yet, which makes load_data fetch from the server.
	 */
	JSONArray associations_obj;

	public ImageView loadImgView;
	AnimationDrawable loadingAnim;
	Handler m_handler;

	EditText number_1_edit;

	/**
	 * Result of ServerUtilities.check_paid; when false, the receive-by and send-to buttons are
	 * hidden and their MenuButtonOnClick branches can't be reached from them.
	 */
	boolean paid;

	/**
	 * Holds the number whose link request last failed, passed on to the confirm screen.
	 */
	String number_str = "";
	String[] numbers = null;
	private Functions functions = new Functions();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("1234", "hi from create safety net");

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.receiver_safetynet);

		// allow network calls on the main thread

		if (android.os.Build.VERSION.SDK_INT > 9) {
			// permitAll removes the thread policy checks on the main thread, so the blocking
			// ServerUtilities calls in load_data and the click handlers are not rejected there.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		// get paid value
		paid = ServerUtilities.check_paid(this);

		if (!paid) {	
			Button receiveby = (Button) findViewById(R.id.B_receiveby);
			receiveby.setVisibility(View.GONE);
			Button sendto = (Button) findViewById(R.id.B_sendto);
			sendto.setVisibility(View.GONE);
		}

		loadImgView = (ImageView) findViewById(R.id.loading_image);

		_this = this;

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		number_1_edit = (EditText) findViewById(R.id.number_1_edit);

		/// get bundle
		Bundle b = getIntent().getExtras();
		if (b != null) 
		{
			Log.v("1234", "bundle available");		
			try {
				// If parsing fails, associations_obj stays null and load_data fetches the list
				// from the server instead.
				this.associations_obj = new JSONArray(b.getString("receiver_obj"));
			} catch (JSONException e) {
				e.printStackTrace();
			}	

			Log.v("1234", "associations_obj " + this.associations_obj);
		}
	}


	@Override
	public void onRestart()
	{
		// Every return from the stopped state opens StandbyActivity with check_pin set, so access
		// has to be confirmed there again.
		super.onRestart();  // Always call the superclass method first

		//// go back to the standby screen to authenticate access from there
		Intent myIntent = new Intent(this, StandbyActivity.class); 
		Bundle b = new Bundle();
		b.putBoolean("check_pin",true);
		myIntent.putExtras(b);
		startActivity(myIntent);
	}


	@Override
	public void onPause()
	{
		super.onPause();  // Always call the superclass method first

		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out); 

	}


	@Override
	public void onResume() {
		super.onResume();
		Log.v("1234", "act resumed "); 


		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);


		// Hides the loading image that MenuButtonOnClick makes visible before its server calls.
		loadImgView.setVisibility(View.INVISIBLE);


		// The flag makes load_data run only on the first resume of this instance, so later resumes
		// don't append a second copy of every row.
		if(!myThread_running)
		{
			// a thread can only be started once
			myThread_running = true;
			myThread.start();
		}

	}


	boolean myThread_running = false;

	// loads the list on the UI thread
	Thread myThread = new Thread() {
		@Override
		public void run() {
			try {
				synchronized(this){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							load_data();
						}
					});
				}
			} finally {

				loadImgView.setVisibility(View.INVISIBLE);
			}
		}
	};

	Thread myTread = new Thread() {
		@Override
		public void run() {
			try {
				synchronized(this){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							show_data();
						}
					});
				}
			} finally {

				loadImgView.setVisibility(View.INVISIBLE);
			}
		}
	};


	private final BroadcastReceiver mHandleMessageReceiver =
			new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("Test", "something recieved");

			intent.getExtras().getString("message");
		}
	};


	/**
	 * Fetches the list with the stored id when none was passed in, then inflates one row per
	 * element and adds it to receiver_list. Three optional fields fall back to "" when their keys
	 * are missing. A missing "active" or "associate_user_phone" key throws a JSONException that
	 * skips the rest of that row's setup, but the row is still added with its layout defaults.
	 */
	public void load_data()
	{
		if (this.associations_obj == null)
		{
			String guid = get_guid();
			this.associations_obj = ServerUtilities.associations(this, guid);
			Log.v("1234", "associations_obj " + this.associations_obj);
		}


		// For each existing ref in the list, add a view
		ViewGroup parent = (ViewGroup)findViewById(R.id.receiver_list);

		if (this.associations_obj != null)
		{
			for (int i = 0; i < this.associations_obj.length(); i++)
			{
				// Inflate the row without attaching it yet
				View row_view = getLayoutInflater().inflate(R.layout.receiver_list_row, parent, false);

				// Get the row data
				JSONObject row = null;
				try {
					row =  associations_obj.getJSONObject(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {
					TextView name = (TextView) row_view.findViewById(R.id.name); 
					TextView phone = (TextView) row_view.findViewById(R.id.phone); 
					TextView email = (TextView) row_view.findViewById(R.id.email); 
					ImageView remove =(ImageView) row_view.findViewById(R.id.remove);
					ImageView linked =(ImageView) row_view.findViewById(R.id.linked);
					ImageView link_pending =(ImageView) row_view.findViewById(R.id.link_pending);
					ImageView avatar = (ImageView) row_view.findViewById(R.id.avatar); 


					int active = row.getInt("active");


					String associate_name = "";
					try {
						associate_name = row.getString("associate_name");

					} catch (Exception e) { e.printStackTrace(); }


					String associate_user_avatar = "";
					try {
						associate_user_avatar = row.getString("associate_user_avatar");

					} catch (Exception e) { e.printStackTrace(); }

					String associate_email = "";
					try {
						associate_email = row.getString("associate_user_email");

					} catch (Exception e) { e.printStackTrace(); }

					// Declared final so the remove listeners can capture it.
					final String associate_user_phone = row.getString("associate_user_phone");

					Log.v("1234", "associate_name " + associate_name);
					Log.v("1234", "active " + active);
					Log.v("1234", "associate_user_phone " + associate_user_phone);


					Bitmap my_avatar = null;

					phone.setVisibility(View.VISIBLE);
					avatar.setVisibility(View.VISIBLE);


					// For example, active 1 shows the linked icon, name, phone and email; any
					// other value such as 0 shows the pending icon and "Awaiting Confirmation" in
					// place of the name.
					if (active == 1)
					{
						linked.setVisibility(View.VISIBLE);

						name.setText(associate_name);
						phone.setText(associate_user_phone);
						email.setText(associate_email);

						remove.setVisibility(View.VISIBLE);


						remove.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Log.v("1234", "number 1 clicked  ");

								confirm_remove_association(associate_user_phone, "active");
							}
						});

						// org.json returns the text "null" for a JSON null, so a server null
						// avatar gets the default profile drawable. Any other text is decoded as a
						// Base64 image.
						if (!"null".equals(associate_user_avatar)) {

							try {
								my_avatar = decodeBase64(associate_user_avatar);
							} catch (Exception e) {
								e.printStackTrace();
							}	


							avatar.setVisibility(View.VISIBLE);
							avatar.setImageBitmap(my_avatar);
						}

						else{
							avatar.setBackgroundDrawable(getResources().getDrawable(R.drawable.profile));
						}


					}

					else
					{
						link_pending.setVisibility(View.VISIBLE);
						phone.setText(associate_user_phone);
						name.setText("Awaiting Confirmation");

						remove.setVisibility(View.VISIBLE);
						remove.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Log.v("1234", "number 1 clicked  ");

								confirm_remove_association(associate_user_phone, "pending");
							}
						});

					}


					// Index 4 is the fifth row, so with five or more associations the number field
					// and send button are hidden and no further request can be entered here.
					if (i == 4)
					{		
						number_1_edit.setVisibility(View.GONE);
						Button send_req = (Button) findViewById(R.id.B_send_request);
						send_req.setVisibility(View.GONE);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}



				// Add to parent
				parent.addView(row_view);
			}
		}

	}

	public void show_data()
	{

	}




	/**
	 * Confirmation dialog for one row; type picks the server call: "active" rows go to remove_yes,
	 * and the pending rows go to remove_yes_pending.
	 */
	public void confirm_remove_association(final String associate_user_phone, final String type)
	{

		final Dialog dialog1 = new Dialog(this, R.style.cust_dialog);
		// Set dialog layout
		dialog1.setContentView(R.layout.maindialog);
		dialog1.setTitle("Remove Safety Net Member");
		// Back key and outside touches do not close the dialog. Only its Yes and No buttons do.
		dialog1.setCancelable(false);


		TextView query_text = (TextView)dialog1.findViewById(R.id.TextView01);	
		query_text.setText("Are you sure?");


		Button btn_yes = (Button)dialog1.findViewById(R.id.yes);
		btn_yes.setText("Yes");
		btn_yes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog1.dismiss();
				if (type == "active")
				{
					remove_yes(associate_user_phone);	
				}
				else
				{
					remove_yes_pending(associate_user_phone);
				}



			}
		});

		Button btn_no = (Button)dialog1.findViewById(R.id.no);
		btn_no.setText("No");
		btn_no.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Closes the dialog without contacting the server.
				dialog1.cancel();

			}
		});

		dialog1.show();
	}



	/**
	 * Asks the server to deactivate the link with "0" as the third argument; results 1 and 2 both
	 * count as success. Any other result leaves the screen unchanged with no message.
	 */
	public void remove_yes(String associate_user_phone)
	{

		int res =  ServerUtilities.deactivate_link(this, associate_user_phone, "0");				
		if (res == 1 || res == 2)
		{


			Toast.makeText(getApplicationContext(), "Removed successfully", Toast.LENGTH_SHORT).show();

			/// Perform the intent

			String guid = get_guid();

			Intent myIntent = new Intent(this, ReceiverSafetynetActivity.class); 
			Bundle b = new Bundle();

			// Fetching here lets the new instance parse "receiver_obj" instead of calling the
			// server itself. When this returns null no extras are attached, so the new instance
			// fetches on its own.
			JSONArray associations_obj = ServerUtilities.associations(this, guid);
			if(associations_obj != null)
			{
				b.putString("receiver_obj", associations_obj.toString());
				myIntent.putExtras(b);
			}


			startActivity(myIntent);
		}


	}


	/**
	 * Same flow as remove_yes, but for a link that was never confirmed, using
	 * deactivate_pending_link.
	 */
	public void remove_yes_pending(String associate_user_phone)
	{

		int res =  ServerUtilities.deactivate_pending_link(this, associate_user_phone);				
		if (res == 1 || res == 2)
		{


			Toast.makeText(getApplicationContext(), "Removed successfully", Toast.LENGTH_SHORT).show();

			/// Perform the intent

			String guid = get_guid();

			Intent myIntent = new Intent(this, ReceiverSafetynetActivity.class); 
			Bundle b = new Bundle();

			JSONArray associations_obj = ServerUtilities.associations(this, guid);
			if(associations_obj != null)
			{
				b.putString("receiver_obj", associations_obj.toString());
				myIntent.putExtras(b);
			}


			startActivity(myIntent);
		}


	}

	/**
	 * Shared click handler for several buttons, picked by view id. The loading image shown first
	 * is hidden again at the end of the send-request branch or on the next onResume.
	 */
	public  void MenuButtonOnClick(View v) {

		loadImgView.setVisibility(View.VISIBLE);

		CommonUtilities.getRegistrationId(this);


		// Reopens this screen with a freshly fetched list.
		if (v.getId() == R.id.B_receiveby)
		{

			String guid = get_guid();

			Intent myIntent = new Intent(this, ReceiverSafetynetActivity.class); 
			Bundle b = new Bundle();

			JSONArray associations_obj = ServerUtilities.associations(this, guid);
			if(associations_obj != null)
			{
				b.putString("receiver_obj", associations_obj.toString());
				myIntent.putExtras(b);
			}


			startActivity(myIntent);
		}

		if (v.getId() == R.id.B_sendto)
		{
			Intent myIntent = new Intent(this, SenderSafetynetActivity.class); 
			Bundle b = new Bundle();


			// The sender list goes to SenderSafetynetActivity under the "sender_obj" key.
			JSONArray associations_obj = ServerUtilities.sender_associations(this);
			if(associations_obj != null)
			{
				b.putString("sender_obj", associations_obj.toString());
				myIntent.putExtras(b);
			}

			startActivity(myIntent);
		}

		if (v.getId() == R.id.B_back)
		{

			Intent myIntent = new Intent(this, SettingsActivity.class); 
			startActivity(myIntent);
		}




		// An empty field counts as valid but sends nothing and only logs. Fewer than 5 characters
		// shows the length toast, for example "1234". Otherwise link_accounts decides: 2 means
		// already linked and only logs; 1 shows the sent toast and reopens this screen; any other
		// value opens the confirm screen with the number.
		if (v.getId() == R.id.B_send_request)
		{

			Log.e("Test", "update clicked");

			boolean valid = true;	

			boolean association_failed = false;
			boolean saved = false;
			// Stays empty on every path here and is passed as "saved_numbers".
			String save_number_list = "";

			String number_1_str = number_1_edit.getText().toString();
			if (!number_1_str.isEmpty()) 
			{
				if (number_1_str.length() < 5)
				{
					valid = false;
				} 

				else
				{			
					Log.v("1234", "number 1 is set");

					/// Check if association OK
					int res =  ServerUtilities.link_accounts(this,
							CommonUtilities.getRegistrationId(this),								
							number_1_str);				


					if (res == 2)  // already associated
					{
						Log.v("1234", "already associated");				
					}				

					else
					{
						if (res == 1)
						{
							saved = true;
						}
						else
						{
							number_str = number_1_str;
							association_failed = true;
						}																
					}									
				}

			}



			if (valid)
			{

				if (association_failed)
				{
					/// Perform the intent
					Intent myIntent = new Intent(this, CreateAccountSafetynetConfirmActivity.class); 
					Bundle args = new Bundle();
					args.putString("number_str", number_str);
					args.putString("saved_numbers", save_number_list);
					myIntent.putExtras(args);

					startActivity(myIntent);
				}

				else
				{
					if (saved)
					{					
						Toast.makeText(getApplicationContext(), "Request successfully sent", Toast.LENGTH_SHORT).show();

						/// Perform the intent
						Intent myIntent = new Intent(this, ReceiverSafetynetActivity.class); 
						// Started without extras, so the new instance loads the list from the
						// server.
						startActivity(myIntent);
					}
					else
					{
						Log.v("1234", "already associated");
					}
				}
			}			
			else
			{
				Toast.makeText(getApplicationContext(), "Please check number is at least 5 characters", Toast.LENGTH_SHORT).show();
			}

			loadImgView.setVisibility(View.GONE);

		}



	}


	/**
	 * Throws with the error_config string formatted with name when reference is null.
	 */
	private void checkNotNull(Object reference, String name) {
		if (reference == null) {
			throw new NullPointerException(getString(R.string.error_config, name));
		}
	}	


	/**
	 * Writes numbers into the private file gua-safety-numbers.txt, replacing any earlier contents;
	 * get_numbers reads back its first line.
	 */
	public void save_numbers(String numbers)
	{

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
	 * Returns the file's first line, or "" when the file is absent, empty, can't be opened or
	 * fails to read.
	 */
	private  static String get_numbers()
	{
		Log.e("Test", "going to read numbers file");
		String data = "";
		File file = _this.getFileStreamPath("gua-safety-numbers.txt");
		if(file.exists()){
			Log.e("Test", "file exists will get");
			FileInputStream fis = null;
			try {
				Log.e("Test", "going to try read");
				fis = _this.openFileInput ("gua-safety-numbers.txt");				
				InputStreamReader in = new InputStreamReader (fis);
				BufferedReader br = new BufferedReader (in);
				try {
					data = br.readLine();
					Log.e("Test", "gettings file lines " + data);
					if (data == null)
					{
						data = "";
					}
					return data;


				} catch (IOException e) {
					e.printStackTrace();
				}

			} catch (FileNotFoundException e) {
				return data;


			}
		}

		Log.e("Test", "file does not exist return empty string");
		return data;
	}

	/**
	 * Returns "" when gua-rid.txt doesn't exist. Otherwise it returns the file's first line, or
	 * null if the file is empty or the read fails.
	 */
	private static String get_guid()
	{
		String data = "";

		File file = _this.getFileStreamPath("gua-rid.txt");
		if(file.exists()){
			// Reset to null so that an empty file or a read error is reported as null, not as "".
			data = null;
			FileInputStream fis = null;
			try {
				fis = _this.openFileInput ("gua-rid.txt");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			InputStreamReader in = new InputStreamReader (fis);
			BufferedReader br = new BufferedReader (in);
			try {
				data = br.readLine();
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return data;
	}

	/**
	 * Decodes Base64 text into bytes and then into a Bitmap; BitmapFactory returns null when the
	 * bytes are not an image it can read.
	 */
	public static Bitmap decodeBase64(String input) 

	{

		byte[] decodedByte = null;

		try {

			decodedByte = Base64.decode(input, Base64.DEFAULT);

		} catch (Exception e) {

			e.printStackTrace();

		}
		return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);

	}

	/**
	 * Reads "registration_id" from the preferences named after MainActivity. Returns "" when there
	 * is none or when the stored "appVersion" differs from the current versionCode. For example,
	 * stored 3 and installed 4 gives "".
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences UserDetails = getApplicationContext().getSharedPreferences(
				MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
		String registrationId = UserDetails.getString("registration_id", "");
		if (registrationId.isEmpty()) {
			Log.i("Guardian App", "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, clear the registration id
		int registeredVersion = UserDetails.getInt("appVersion", Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i("Guardian App", "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * Reads this package's versionCode. NameNotFoundException is rethrown as a RuntimeException.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

}
