/*
 * Runs the standby screen. On resume it starts a thread that posts load_data to the UI thread.
 * load_data sends a user with no stored id to the intro screen. Otherwise it takes either the paid
 * path (alert button, restoring a saved alert from gua-alert.txt) or an in-app billing check. A
 * long press on the alert button calls push_alert, which marks the user's own alert active, saves
 * it to a file and swaps in a cancel button whose long press closes it, possibly behind a PIN
 * dialog. Once loaded, m_statusChecker reposts itself on m_handler every _locationTime
 * milliseconds, plotting associates and sending this device's location while either alert flag is
 * set. Several state changes end by finishing and restarting the activity with the same intent, so
 * load_data runs again from the files and the server.
 */
package com.au.cyvedex.guardian;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;
import android.widget.SlidingDrawer.OnDrawerCloseListener;
import android.widget.SlidingDrawer.OnDrawerOpenListener;
import android.widget.TextView;
import android.widget.Toast;

import com.au.cyvedex.guardian.billing.IabHelper;
import com.au.cyvedex.guardian.billing.IabResult;
import com.au.cyvedex.guardian.billing.Inventory;
import com.au.cyvedex.guardian.billing.Purchase;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Stand By Activity.<br>
 * Waits for messages from the user's Safety Net, lets a paid user raise an
 * alert with a long press, and shows the locations of the people involved in
 * an active alert on a map.
 * 
 * @see ActivitySwipeDetector
 * @see IntroActivity
 */
public class StandbyActivity extends FragmentActivity {

	/**
	 * Replaced by a new tracker on every onResume and stopped in onPause; get_location and
	 * send_location read their fix from it.
	 */
	GPSTracker gps;

	LocationManager locationMangaer;

	ImageView alert_btn;
	public static String new_line = System
			.getProperty("line.separator");
	private Functions functions;
	boolean logged_in;
	boolean push_message;
	String push_message_text;
	Button settings_btn;
	public ImageView loadImgView;
	boolean paid;
	/**
	 * Milliseconds the alert button must stay pressed before _longPressed fires; a release before
	 * this removes the pending callback from _handler.
	 */
	public static int LONG_PRESS_TIME = 1000;

	Vibrator vibrator;
	PowerManager.WakeLock screenLock;
	Dialog net_dialog;
	TextView standby_text;
	TextView sub_heading;
	ImageView cancel_btn;
	Button sender_btn;
	SlidingDrawer sd;
	Button handle;
	private float downX;
	private float downY;
	private float upX;
	private float upY;

	static final String logTag = "ActivitySwipeDetector";
	static final int MIN_DISTANCE = 100;

	private IabHelper mHelper;
	/**
	 * Set only by the inventory listener, from whether a guardian_unlock purchase exists; updateUi
	 * does nothing while it is false.
	 */
	private boolean is_paid = false;

	/** IN-APP Purchase checker - This is to check if the user is a paid user */
	private final IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// A failed query still calls updateUi, but with is_paid still false it has no effect; a
		// successful query calls it only when the purchase was found.
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {

			System.out.println("Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null)
				return;

			// Is it a failure?
			if (result.isFailure()) {
				System.out.println("Failed to query inventory: " + result);
				updateUi();
				return;
			}

			System.out.println("Query inventory was successful.");

			// check full version paid
			
			Purchase premiumPurchase = inventory.getPurchase("guardian_unlock");
			is_paid = (premiumPurchase != null);

			System.out.println("User is " + (is_paid ? "Unlocked" : "Locked"));

			if (is_paid) {

				updateUi();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		Log.e("Test", "hi standby");
		// View //
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.standby);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The permit-all policy turns off StrictMode thread checks for the main thread, where
		// load_data, the status checker and the dialog handlers make their ServerUtilities calls.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		functions = new Functions();
		
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		// -------------- Shared Preferences -------------//

		UserDetails = getSharedPreferences("UserDetails", Context.MODE_PRIVATE);

		// Runs before the widgets are looked up, so an offline user sees the connection dialog at
		// once; the returned value is not used here.
		check_net();
		// -------------- Widgets -------------//

		loadImgView = (ImageView) findViewById(R.id.loading_image);
		standby_text = (TextView) findViewById(R.id.standby_text);
		alert_btn = (ImageView) findViewById(R.id.B_alert);
		cancel_btn = (ImageView) findViewById(R.id.B_alert_cancel);
		settings_btn = (Button) findViewById(R.id.B_settings);
		sub_heading = (TextView) findViewById(R.id.sub_heading);
		sd = (SlidingDrawer) findViewById(R.id.drawer);
		handle = (Button) findViewById(R.id.handle);
		sender_btn = (Button) findViewById(R.id.B_senders);

	}

	/** This is to get the latest location from gps tracking */
	public void get_location() {

		// Clears location first; when the tracker cannot give a fix or returns null, loc_lat and
		// loc_lon keep their previous values, which start at 0.0.
		location = null;

		if (gps.canGetLocation) {

			location = gps.getLocation();

			if (location != null) {

				// get the location.
				loc_lat = location.getLatitude();
				loc_lon = location.getLongitude();
				Log.v("location", "lat " + loc_lat);
			}

		}

	}

	/**
	 * Counts wrong PIN entries made in run_pin_check.
	 */
	int login_fail = 0;

	/**
	 * Loads the UI state for the logged in user, sets up billing, the alert
	 * button, the map and starts the repeated background check.
	 */
	public void load_data() {
		
		// check for log in details
		guid = get_file_contents("gua-rid.txt");
		Log.v("1234", "guid " + guid);
		// get_file_contents returns an empty string both for a missing and an empty gua-rid.txt,
		// so either case opens IntroActivity and finishes this activity.
		if (guid.equalsIgnoreCase("")) {
			logged_in = false;
			Intent myIntent = new Intent(StandbyActivity.this,
					IntroActivity.class);
			startActivity(myIntent);
			finish();

		} else {

			// ----------- user loged in-----//

			Log.v("1234", "guid is set continue");

			sub_heading
					.setText("Guardian is in standby mode waiting to receive messages from your Safety Net. You may close the app, it will continue running in the background");

			// check if we are a paid user
			if(check_net()){
				try {
					paid = ServerUtilities.check_paid(StandbyActivity.this);

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			// paid stays false when offline or when check_paid throws, so such users take the
			// in-app billing branch below.
			if (paid)
			{
				 // Stores the paid status under PaidUser in UserDetails, the same key updateUi
				 // writes after a billing purchase is found.
				 SharedPreferences.Editor prefEditor = UserDetails.edit();
			        prefEditor.putBoolean("PaidUser", true);
				 prefEditor.commit();
				// only show alarm button if user is a paid member
				alert_btn.setImageResource(R.drawable.alert);
				alert_btn.setScaleType(ScaleType.FIT_CENTER);

				alert_btn.setVisibility(View.VISIBLE);

				// code for the on press hold and wait to activate the alert:
				alert_btn.setOnTouchListener(new OnTouchListener() {
					// Pressing shows the pressed image and schedules _longPressed on _handler
					// after LONG_PRESS_TIME; releasing restores the image and removes that
					// callback, so a short tap raises nothing.
					public boolean onTouch(View v, MotionEvent event) {
						boolean ret = false;
						ImageView img = (ImageView) v;
						if (event.getAction() == MotionEvent.ACTION_DOWN) {

							Log.v("1234", "down");
							img.setImageResource(R.drawable.alert_down);
							img.setScaleType(ScaleType.FIT_CENTER);
							_handler.postDelayed(_longPressed, LONG_PRESS_TIME);

						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							Log.v("1234", "up");
							img.setImageResource(R.drawable.alert);
							img.setScaleType(ScaleType.FIT_CENTER);
							_handler.removeCallbacks(_longPressed);
							ret = true;
						}
						return ret;
					}
				});

				// check if te alarm has been saved and return from a restart
				String alert_from_file;
				// check if the alert has been resent to actv state
				alert_from_file = get_file_contents("gua-alert.txt");
				Log.v("1234", "alert_from_file " + alert_from_file);

				// The saved line has the form save_alert_state writes, for example 1,abc for an
				// active alert with duress id abc or 0,0 after it was closed; only a leading 1
				// restores the alert, and the second field becomes duress_id.
				if (!alert_from_file.equals("")) {
					String[] alert_array = alert_from_file.split(",");
					if (alert_array[0] != null && alert_array[0].equals("1")) {
						Log.v("1234", "alert id from file is   "
								+ alert_array[1]);
						duress_id = alert_array[1];

						sub_heading
								.setText("'Alarm active' \n Click on map tab below to show where your Guardians are.");
						my_alert_active = true;
						Log.e("date", " my_alert_active =" + my_alert_active);

						alert_btn.setBackgroundResource(0);
						// The alert button is cleared and the field set to null while the cancel
						// button takes its place for the restored alert.
						alert_btn = null;

						cancel_btn.setImageResource(R.drawable.deactivate_btn);
						cancel_btn.setScaleType(ScaleType.FIT_CENTER);

						cancel_btn.setVisibility(View.VISIBLE);

						Log.e("date", " location manager is set up");

						setup_map_drawer();
						Log.e("date", " map drawer is set up");

					}
				}

				// The cancel long-press handler is attached in the paid branch whether or not an
				// alert was restored.
				cancel_method();

			} else {	
				
				Log.v("1234", "debug 15");
				// user is not a paid user so check the purchases with in-app billing
				
				mHelper = new IabHelper(this,
						"YOUR_BASE64_PUBLIC_KEY");
				//Debug purpose
				mHelper.enableDebugLogging(true);
				System.out.println("Starting setup");
				// Setup runs asynchronously; on success it queries the inventory, and
				// mGotInventoryListener decides whether the user has paid. onDestroy sets mHelper
				// to null, which these callbacks check before using it.
				mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					public void onIabSetupFinished(IabResult result) {
						System.out.println("Setup finished.");
						
						if (!result.isSuccess()) {
							// Oh noes, there was a problem.
							System.out
									.println("Problem setting up in-app billing: "
											+ result);
							return;
						}

						// Have we been disposed of in the meantime? If so,
						// quit.
						if (mHelper == null)
							return;

						// IAB is fully set up. Now, let's get an inventory of
						// stuff we own.
						System.out.println("Setup successful. Querying inventory.");
						mHelper.queryInventoryAsync(mGotInventoryListener);
					}
				});
				Log.v("1234", "debug 18");
				standby_text.setText("Standby");
			}

			// check login status and current GCM user id active
			// run a check to see if the GCM user id is correct in app and gcm id at google

			String gcm_id = null;
			gcm_id = get_file_contents("gua-gcm.txt");
			String regId = CommonUtilities.getRegistrationId(StandbyActivity.this);

			if (gcm_id != "") {

				Log.v("1234", "gcm_id from file:  " + gcm_id);
				Log.v("1234", "regId from gcm:  " + regId);

				// When the stored id and the one CommonUtilities reports differ, the reported id
				// replaces the contents of gua-gcm.txt and is sent to the server through
				// setup_device when online; the else branch opens MainActivity instead.
				if (!regId.equalsIgnoreCase(gcm_id)) {
					Log.v("1234", "**** setting new gcm reg id **** ");

					// google server has new registration id so make sure device is updated
					if (regId != "") {
						Log.i("Guardian App", "regId from gcm is " + regId);
						FileOutputStream fos = null;
						try {

							// MODE_PRIVATE overwrites the file, so it keeps just the latest
							// registration id.
							fos = getApplicationContext().openFileOutput(
									"gua-gcm.txt", Context.MODE_PRIVATE);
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

						// User all ready logged in so correct user by updating registration number
						if(check_net())
							ServerUtilities.setup_device(StandbyActivity.this, regId);
					} else {
						Log.i("Guardian App", "reg id from gcm is not set");
					
						Intent myIntent = new Intent(StandbyActivity.this,
								MainActivity.class);
						startActivity(myIntent);

					}
				}

			}

			// A flag value of 1 turns on the PIN prompt at startup or when stopping an alarm;
			// pincode_from_txt is what run_pin_check compares the entry against.
			pincode_setalarm_active = Functions.pincode_setalarm_active(StandbyActivity.this);
			pincode_stopalarm_active = Functions.pincode_stopalarm_active(StandbyActivity.this);
			pincode_from_txt = Functions.pincode_from_txt(StandbyActivity.this);

			// The startup prompt appears only when the launching intent carries check_pin set to
			// true; run_pin_check removes that extra before it restarts the activity.
			if (pincode_setalarm_active.equals("1") && getIntent().hasExtra(
					"check_pin")) {
				boolean check = getIntent().getExtras().getBoolean("check_pin");
				if (check) {
					run_pin_check(false);
				}
			}

			// A launch with push_message true vibrates once using pattern, holds a dim-screen wake
			// lock until onDestroy and shows the pushed text in a Request dialog; without the
			// extra, active alerts are loaded from the server instead.
			if (getIntent().hasExtra("push_message")) {
				push_message = getIntent().getExtras().getBoolean("push_message");
				if (push_message) {

					// A repeat index of -1 plays pattern once without looping.
					vibrator.vibrate(pattern, -1);
					
					screenLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
					    PowerManager.SCREEN_DIM_WAKE_LOCK, "TAG");
					screenLock.acquire();
					
					
					push_message_text = getIntent()
							.getExtras().getString("push_message_text");

					functions.general_alert(StandbyActivity.this, "Request",
							push_message_text);

				}
			} else {
				// check active alerts and try to get all associated members locations to map
				if(check_net())
					check_active_alerts();
			}
			if(check_net())
				check_pending_requests();
		}

		setUpMapIfNeeded();
		// m_handler must exist before m_statusChecker runs below, since every run reposts itself
		// through it.
		m_handler = new Handler();

		// Gesture detection
		ActivitySwipeDetector activitySwipeDetector = new ActivitySwipeDetector(
				StandbyActivity.this);
		LinearLayout lowestLayout = (LinearLayout) findViewById(R.id.standby);
		lowestLayout.setOnTouchListener(activitySwipeDetector);

		// Start the repeated background check
		if (!myThread_running){
			// The first run happens directly on the UI thread; myThread_running keeps a second
			// call from starting another chain of reposts.
			m_statusChecker.run();
			myThread_running = true;
		}
	}

	/**
	 * Vibration timings in milliseconds, alternating off and on and starting with off: 200 off and
	 * 200 on three times, 1200 ms in all.
	 */
	long[] pattern = { 200, 200, 200, 200, 200, 200 };
	int repeat = 1;

	/** Map setup and co */
	private GoogleMap mMap;
	private BitmapDescriptor mIcon;

	/**
	 * getMap may return null while the map is not ready, so setUpMap runs only once a map object
	 * is obtained; once mMap is set, later calls do nothing.
	 */
	private void setUpMapIfNeeded() {
		if (mMap == null) {		
			mMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.mapview2)).getMap();
			if (mMap != null) {
				setUpMap();
			}
		}
	}

	/**
	 * Shows the drawer with the same handle labels as setup_map_drawer, centres the camera on the
	 * last fix at zoom 17 and turns marker taps into a call dialog.
	 */
	private void setUpMap() {

		sd.setVisibility(View.VISIBLE);

		// drawer listeners
		sd.setOnDrawerCloseListener(new OnDrawerCloseListener() {
			public void onDrawerClosed() {
				Log.v("1234",
						" Map closed - stop sending  the guardians locations");

				handle.setText("Map");

			}
		});

		sd.setOnDrawerOpenListener(new OnDrawerOpenListener() {
			public void onDrawerOpened() {
				Log.v("1234",
						" Map open - start sending  the guardians locations to me ");

				handle.setText("Close");

			}
		});

		// Either coordinate still at its initial 0.0 leaves the camera where it is.
		if (loc_lat != 0.0 && loc_lon != 0.0) {
			CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(new LatLng(loc_lat, loc_lon)).zoom(17).bearing(0)
					.tilt(0).build();
			mMap.animateCamera(CameraUpdateFactory
					.newCameraPosition(cameraPosition));

		}

		mMap.setOnMarkerClickListener(new OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {
				marker.hideInfoWindow();

				// Markers from get_new_associations carry Ph: followed by the phone number as
				// snippet, so removing that prefix leaves the number for the tel: URI; a snippet
				// of Ph: 0412 gives 0412.
				String phone = marker.getSnippet().replace("Ph: ", "");

				final String clean_phone = phone.trim();

				LayoutInflater layoutInflater = LayoutInflater
						.from(StandbyActivity.this);
				View promptsView = layoutInflater.inflate(R.layout.maindialog, null,
						false);

				TextView text = (TextView) promptsView
						.findViewById(R.id.TextView01);
				text.setText("Ph: " + phone);

				AlertDialog.Builder dialog = new AlertDialog.Builder(StandbyActivity.this,R.style.cust_dialog);
				dialog.setView(promptsView);
				dialog.setTitle(marker.getTitle())
						.setCancelable(false)
						.setPositiveButton("Call",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										Log.e("Map", "clean_phone *"
												+ clean_phone + "*");
										// ACTION_CALL places the call directly instead of opening
										// the dialer, and needs the CALL_PHONE permission.
										Intent intent = new Intent(
												Intent.ACTION_CALL, Uri
														.parse("tel:"
																+ clean_phone));
										startActivity(intent);

									}
								})
						.setNegativeButton("Close",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
				AlertDialog alert = dialog.create();
				alert.show();
				// Returning true suppresses the map's default marker handling, so the camera does
				// not move and no info window opens.
				return true;
			}

		});

	}

	/**
	 * Shows the map drawer and sets its handle labels without touching the map itself; called when
	 * an alert is restored, pushed or found on the server.
	 */
	public void setup_map_drawer() {

		sd.setVisibility(View.VISIBLE);

		// setup drawers for map

		sd.setOnDrawerCloseListener(new OnDrawerCloseListener() {
			public void onDrawerClosed() {
				Log.v("1234",
						" Map closed - stop sending  the guardians locations");

				handle.setText("Map");

			}
		});

		sd.setOnDrawerOpenListener(new OnDrawerOpenListener() {
			public void onDrawerOpened() {
				Log.v("1234",
						" Map open - start sending  the guardians locations to me ");
				
				handle.setText("Close");
			}
		});

	}

	/**
	 * Attaches the long press that ends the user's own alert: with the stop-alarm PIN flag at 1 it
	 * hands over to run_pin_check(true), which can be cancelled; otherwise it closes the alert
	 * straight away.
	 */
	public void cancel_method() {
		Log.v("1234", "cancel method called  ");

		cancel_btn.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {

				// hide map
		sd.setVisibility(View.GONE);

				// request pricinple pass code to confirm alert de-activation
				Log.v("1234", "pincode_stopalarm_active "
						+ pincode_stopalarm_active);
				if (pincode_stopalarm_active.equals("1"))
				{
					Log.v("1234", "we requre a pin to stop alarm");
					run_pin_check(true);

				} else {
					// close the alert on the server and save the alert state
				boolean saved_alert = false;
					// my_alert_active becomes false only if close_alert returns normally; if it
					// throws, save_alert_state still runs and writes the active line again, so the
					// alert is restored after the restart.
					try {

						ServerUtilities.close_alert();

						my_alert_active = false;

					} catch (Exception e) {
						e.printStackTrace();
					} finally {

						try {
							saved_alert = save_alert_state();
							Log.v("1234", "DEBUG 14");
						}
						catch (Exception e) {	e.printStackTrace();}
						finally{
						
						if (saved_alert) {
							// now we must refresh on the current intent so the thread delay works properly
							Log.v("1234", "ALERT SAVED NOW WE WILL RESTART THE ACT");

							// Restarting with the same intent gives a fresh activity whose
							// load_data reads the newly written state.
							Intent intent = getIntent();
							finish();
							startActivity(intent);
						}
						
						// Reached whether or not the save worked, so this instance stops reposting
						// the status checker.
						m_handler.removeCallbacks(m_statusChecker);
						}
					}

				}

				return true;
			}
		});
	}

	/**
	 * Returns true when Functions reports a connection. Otherwise it returns false and shows a
	 * non-cancelable dialog, creating a new one only if net_dialog is null or not showing. Try
	 * Again opens another StandbyActivity, and Close goes to the home screen without dismissing
	 * the dialog.
	 */
	public boolean check_net() {
		boolean internet = false;
		if (functions.checkInternetConnection(StandbyActivity.this)) {
			internet = true;
		} else if (net_dialog == null || !net_dialog.isShowing()) {
			Dialog dialog = new Dialog(StandbyActivity.this,R.style.cust_dialog);
			dialog.setContentView(R.layout.maindialog);
			dialog.setTitle("Internet Connection");
			dialog.setCancelable(false);

			TextView text = (TextView) dialog.findViewById(R.id.TextView01);
			text.setText("For this service to run properly you must have an active internet connection");

			Button btn_yes = (Button) dialog.findViewById(R.id.yes);
			btn_yes.setText("Try Again");
			btn_yes.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent myIntent = new Intent(StandbyActivity.this,
							StandbyActivity.class);
					startActivity(myIntent);
				}
			});

			Button btn_no = (Button) dialog.findViewById(R.id.no);
			btn_no.setText("Close");
			btn_no.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// go to the home screen
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_HOME);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					startActivity(intent);

				}
			});
			dialog.show();
			net_dialog = dialog;
		}
		return internet;
	}

	/** check if there are any active alerts at present for the user */
	public void check_active_alerts() {

		// The server answer is parsed as a JSON array of alerts raised by others. duress_id is
		// reset and read again for each row, so it ends up with the id of the last row. For rows
		// named A and B the heading becomes Incoming Alert Active, then A still needs your help!
		// and B still needs your help! on their own lines.
		String duress_str = null;

		try {
			duress_str = ServerUtilities.check_active_alerts(StandbyActivity.this);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		if (duress_str != null) {
			String users_guid = null;
			String name = null;
			JSONArray duress_obj = null;

			try {
				duress_obj = new JSONArray(duress_str);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String sh = "Incoming Alert Active \n";
			for (int i = 0; i < duress_obj.length(); i++) {
				JSONObject row;
				row = null;
				duress_id = null;
				try {
					row = duress_obj.getJSONObject(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					users_guid = row.getString("trigger_user_guid");
					duress_id = row.getString("duress_guid");
					name = row.getString("trigger_user_name");
					row.getString("trigger_user_phone");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (duress_id != null) {

					Log.v("1234", "users_guid  " + users_guid);
					Log.v("1234", "duress_id  " + duress_id);

					sh = sh + name + " still needs your help! \n";
					alert_active = true;
				}
			}
			sub_heading.setText(sh);
			setup_map_drawer();
		} else {

			// no active alert found
			Log.v("1234", "no active alert found");
			// A null answer after an alert had been seen means it has ended: the flag is cleared,
			// the checker stops reposting and a new StandbyActivity is opened.
			if (alert_active) {

				// stop the repeated check and refresh the activity
				alert_active = false;
				m_handler.removeCallbacks(m_statusChecker);
				Intent myIntent = new Intent(StandbyActivity.this,
						StandbyActivity.class);
				startActivity(myIntent);
				
			}

		}

	}

	/** Catch and switch the default back button action */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first back press is reported as handled while no alert is active and as unhandled
		// while either alert flag is set; other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

			// the back key is never passed on to the default handling
			return !alert_active && !my_alert_active;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Alert push notify server and trigger any associated Guardians / Alerting,
	 * location send and manager for map. Here we also confirm that an alert has
	 * been activated
	 */
	public void push_alert() {

		boolean alert = false;
		String pushed = null;
		Toast.makeText(getApplicationContext(), "Help!!!!.",
				Toast.LENGTH_SHORT).show();
		// The server returns the new alert's duress id; a null result, an exception or an empty
		// string all end in the error toast and leave the standby state as it was.
		try {
			pushed = ServerUtilities.push_alert(StandbyActivity.this);
			alert = pushed != null;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			if (alert && !"".equals(pushed)) {
				Log.e("date", " time =" + pushed);
				standby_text.setText("Alert Active");

				sub_heading
						.setText("'Alarm active' \n Click on map tab below to show where your Guardians are.");
				my_alert_active = true;
				duress_id = pushed;

				// Settings and sender buttons are hidden while the alert runs; run_pin_check shows
				// the settings button again when the alert is closed.
				settings_btn.setVisibility(View.GONE);
				sender_btn.setVisibility(View.GONE);
				
				// we save the alarm state to a text file so we can re run from
				// the alert state if we restart the device
				if (save_alert_state()) {					
					Log.e("date", " my_alert_active =" + my_alert_active);
					// Reached only when the state was written; if the write fails, my_alert_active
					// stays set but the alert button is not replaced by the cancel button.
					alert_btn.setBackgroundResource(0);
					alert_btn = null;

					cancel_btn.setImageResource(R.drawable.deactivate_btn);
					cancel_btn.setScaleType(ScaleType.FIT_CENTER);

					cancel_btn.setVisibility(View.VISIBLE);

					cancel_method();

					Toast.makeText(getApplicationContext(),
							"Help is on the way.", Toast.LENGTH_SHORT).show();

					setup_map_drawer();// shows it

				}
			} else {

				Toast.makeText(getApplicationContext(),
						"Error - no help coming.", Toast.LENGTH_SHORT).show();

			}

		}

	}

	/** creates a time stamp */
	public String make_time() {
		// Fields are joined without zero padding, so a time of 9:05:07 comes out as 9:5:7.
		Calendar c = Calendar.getInstance();

		int mYear = c.get(Calendar.YEAR);
		// Current Month (Calendar months start at 0)
		int mMonth = c.get(Calendar.MONTH) + 1;
		// Current Day
		int mDay = c.get(Calendar.DAY_OF_MONTH);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		int seconds = c.get(Calendar.SECOND);

		return mYear + "-" + mMonth + "-" + mDay + " " + hour + ":" + minute
				+ ":" + seconds;
	}

	/** send the location to the server for the active user */
	public void send_location() {
		// Refreshes the fix as get_location does, then uploads loc_lat and loc_lon even when no
		// new fix came, so the last known position is sent again; direction strings are empty and
		// the satellite count is fixed at 0.
		boolean sent = false;
		// get current location in
		location = null;
		if (gps.canGetLocation) {

			location = gps.getLocation();

			if (location != null) {

				// get the location.
				loc_lat = location.getLatitude();
				loc_lon = location.getLongitude();
				Log.v("send location", "lat " + loc_lat);
			}
		}

		String time = make_time();
		Log.e("date", " time =" + time);

		String lat_direction = "";
		String lon_direction = "";
		String gps_sats = "0";

		try {
			sent = ServerUtilities.send_location(StandbyActivity.this,
					loc_lat, lat_direction, loc_lon, lon_direction, time,
					gps_sats);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (sent) {
			Toast.makeText(StandbyActivity.this, "'Location updated'",
					Toast.LENGTH_SHORT).show();

		}

	}

	// handles a long button press
	Runnable _longPressed = new Runnable() {
		// Runs on _handler once the alert button has been held for LONG_PRESS_TIME; when offline,
		// check_net shows its dialog and no alert is pushed.
		public void run() {
			Log.i("info", "LongPress");

			if (check_net()) {
				// trigger alarm
				push_alert();
			}
		}
	};

	/** HANDLES FOR THE THREAD OPERATION */
	Handler m_handler;

	/**
	 * Its body only posts load_data to the UI thread and then hides the loading image there. A
	 * Thread can be started once, which is why onResume checks for State.NEW before starting it.
	 */
	Thread myThread = new Thread() {
		public void run() {
			try {

				synchronized (this) {

					runOnUiThread(new Runnable() {
						public void run() {
							load_data();
						}
					});
				}
			} finally {
				runOnUiThread(new Runnable() {
					public void run() {
						loadImgView.setVisibility(View.INVISIBLE);
					}
				});
			}
		}
	};

	/**
	 * Counts status checker runs and is reset when it reaches 10.
	 */
	int my_check_counter = 0;
	
	/** refresh intervals */
	protected int _locationTime = 6000; 

	/**
	 * Runs on m_handler, which load_data creates on the UI thread. While either alert flag is set
	 * it replots associates and, when either coordinate is non-zero, uploads this device's
	 * location. With the 6000 ms delay, the tenth run falls about a minute after the counter was
	 * last reset.
	 */
	Runnable m_statusChecker = new Runnable() {
		@Override
		public void run() {
			
			if (alert_active || my_alert_active) {
				// try and get locations from associates
				Log.e("Test", "Get locations");
				
				if(check_net())
					get_new_associations();
				
				
				// and my location
				
				if ( loc_lat!=0.0 || loc_lon!=0.0 ) {
					if (check_net())
						send_location();
				}				
			}

			// every tenth run check if we are still active
			my_check_counter++;
			if (my_check_counter == 10) {
				my_check_counter = 0;
				if(check_net())
					check_active_alerts();
			}

			

			// Reposting at the end keeps the chain alive; removeCallbacks on m_handler is what
			// ends it.
			m_handler.postDelayed(m_statusChecker, _locationTime);

		}
	
	};

	/**
	 * Clears the map and redraws one marker per associate of duress_id from the server's JSON
	 * array. The person who raised the alert (duress_trigger_user 1) gets the helpee icon and
	 * moves the camera there at zoom 13; others get the helper icon. Each snippet is Ph: plus the
	 * phone, which the click handler in setUpMap strips again.
	 */
	public void get_new_associations() {
		Log.e("Test", "Will get all associated helpers of this user");
		Log.e("Test", "duress_id " + duress_id);

		if (mMap != null)
			mMap.clear();

		final BitmapDescriptor pin_helpee = BitmapDescriptorFactory
				.fromResource(R.drawable.map_marker);
		final BitmapDescriptor pin_helper = BitmapDescriptorFactory
				.fromResource(R.drawable.map_marker2);

		JSONArray associations_obj = null;

		try {
			associations_obj = ServerUtilities.association_locations(
					StandbyActivity.this, duress_id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.v("1234", "associations_obj " + associations_obj);

		if (associations_obj != null) {
			for (int i = 0; i < associations_obj.length(); i++) {
				JSONObject associate_row = null;

				try {
					associate_row = associations_obj.getJSONObject(i);
					Log.v("1234", "association row " + associate_row);

				} catch (JSONException e2) {

					e2.printStackTrace();
					Log.v("1234", "associate_row error " + e2);

				}
				try {

					String associate_name = associate_row
							.getString("user_name");
					String associate_user_phone = associate_row
							.getString("user_phone");
					String received_lat = associate_row.getString("latitude");
					String received_lon = associate_row.getString("longitude");
					int duress_trigger_user = associate_row
							.getInt("duress_trigger_user");
					associate_row.getString("duress_alert_active");

					Log.v("1234", "associate_name " + associate_name);
					Log.v("1234", "associate_user_phone " + associate_user_phone);
					Log.v("1234", "received_lat " + received_lat);
					Log.v("1234", "received_lon " + received_lon);

					Log.v("1234", "will call location of this associate e "
							+ associate_name);
					Log.v("1234", "duress_trigger_user " + duress_trigger_user);

					Double this_lat = Double.parseDouble(received_lat);
					Double this_lon = Double.parseDouble(received_lon);

					String title;

					// The trigger user is titled You when this device raised the alert, or the
					// associate's name with is in trouble otherwise; a helper named Sam is titled
					// Guardian - Sam.
					if (duress_trigger_user == 1) {
						if (my_alert_active) {
							Log.v("1234", "this user is in trouble");
							// this is me
							title = "You";
						} else {
							// associate under duress
							title = associate_name + " is in trouble";
						}
					} else {// associate under
						title = "Guardian - " + associate_name;
					}

					if (mMap!=null) {

						Log.d("StandByActivity",
								"mMap is not null so update marker with "
										+ this_lat + " and " + this_lon);

						System.out.println("lat - " + this_lat);
						System.out.println("lon - " + this_lon);

						LatLng myPos = new LatLng(this_lat, this_lon);

						if (duress_trigger_user == 1) {
							mMap.moveCamera(CameraUpdateFactory
									.newLatLngZoom(myPos, 13));

							mMap.addMarker(
									new MarkerOptions()
											.position(myPos)
											.title(title)
											.snippet("Ph: " + associate_user_phone)
											.icon(pin_helpee))
							;

						} else {
							mMap.addMarker(
									new MarkerOptions()
											.position(myPos)
											.title(title)
											.snippet("Ph: " + associate_user_phone)
											.icon(pin_helper))
									;

						}

					} else {

						Log.d("Guardian App", "mMap is null");
					}

				} catch (JSONException e2) {
					e2.printStackTrace();
					Log.v("1234", "pin setup error here " + e2);
				}

			}

		}
	}

	/* End Map */
	@Override
	public void onPause() {
		super.onPause();
		Log.v("1234", "Standby Paused  ");
		// Stops the tracker made in onResume; the next onResume creates a new one.
		gps.stopUsingGPS();
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.v("1234", "Standby started  ");
		// Re-checks connectivity whenever the activity becomes visible; check_net does not stack a
		// second dialog while one is showing.
		check_net();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		Log.v("1234", "Standby restart  ");

		// Returning to a stopped activity asks for the PIN, without a Cancel button, when the
		// startup PIN flag is 1 and the user's own alert is not active.
		if (!my_alert_active) {
			if (pincode_setalarm_active.equals("1")) {
				Log.v("1234", "request the  pin to proceed (restart)  ");

				run_pin_check(false);

			} else {
				Log.v("1234", "no pin required  ");
			}
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v("1234", "Activity is destroyed");

		if (logged_in) {
			sub_heading.setText("");
		}

		// Stops the checker, releases the wake lock taken for a push launch and disposes the
		// billing helper; setting mHelper to null makes pending billing callbacks and
		// onActivityResult return early.
		if (m_handler != null) {
			m_handler.removeCallbacks(m_statusChecker);
		}
		if (screenLock != null) {
			screenLock.release();
		}

		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
			System.out.println("Destroying helper.");
		}

	}

	@Override
	public void onResume() {
		super.onResume();
	
		// A new GPSTracker is made on every resume because onPause stopped the old one;
		// get_location then fills loc_lat and loc_lon before setUpMap uses them for the camera.
		Log.v("1234", "Standby resumed  ");

		// Try to get the device location and set up the location manager.
		gps = new GPSTracker(StandbyActivity.this);
		
		// get the current location
		get_location();
		setUpMapIfNeeded();
		
		if (myThread_running){
			Log.d("Guardian App", "The thread is running bool is true!");
		}
    	else{
			Log.d("Guardian App", "The thread is running bool is false!");
		}
		
    	// myThread_running becomes true only after load_data starts the checker, so the NEW-state
    	// check is what keeps a later resume from starting the thread a second time.
    	if (!myThread_running && myThread.getState() == Thread.State.NEW){
			
			Log.d("Guardian App", "Starting thread!");
			myThread.start();
		}
		
		// Hides the loading image that MenuButtonOnClick and the sender button show before opening
		// another activity.
		loadImgView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Opens the settings when the settings button is clicked.
	 */
	public void MenuButtonOnClick(View v) {
		// The loading image stays visible until this activity resumes again.
		loadImgView.setVisibility(View.VISIBLE);
		if (v.getId() == R.id.B_settings) {
			Log.e("Test", "settings clicked");
			Intent myIntent = new Intent(StandbyActivity.this,
					SettingsActivity.class);
			startActivity(myIntent);
		}
	}

	/**
	 * Returns the first line of a private app file without its line terminator, or an empty string
	 * when the file is missing or empty or the read fails; callers treat the empty string as no
	 * data.
	 */
	private String get_file_contents(String file_name) {
		// get file
		
		String text_from_file = "";
		Log.e("Test", "going to get file " + file_name);
		File check_file = getFileStreamPath(file_name);

		if (check_file.exists()) {
			Log.e("Test", file_name + " file exists");

			FileInputStream fis = null;
			text_from_file = null;
			try {
				fis = openFileInput(file_name);
			} catch (FileNotFoundException e2) {
				Log.e("Test", "error reading " + file_name + " file");

				e2.printStackTrace();
			}

			InputStreamReader in = new InputStreamReader(fis);

			BufferedReader br = new BufferedReader(in);

			try {
				text_from_file = br.readLine();
			} catch (IOException e2) {
				e2.printStackTrace();
			}

		
			try {
				fis.close();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		} else {
			Log.e("Test", "file does not exist");

		}
		return text_from_file == null ? "" : text_from_file;
	}

	/**
	 * Created with the activity on the UI thread, so _longPressed runs there.
	 */
	final Handler _handler = new Handler();
	/**
	 * Set when the server reports an alert raised by someone else, while my_alert_active marks the
	 * user's own alert; either one keeps the checker plotting locations and changes the back key
	 * result.
	 */
	boolean alert_active = false;
	boolean my_alert_active = false;
	boolean myThread_running = false;
	/**
	 * Id of the alert being followed: set by push_alert, restored from gua-alert.txt or taken from
	 * check_active_alerts, and passed to association_locations.
	 */
	String duress_id;


	FileOutputStream alert_fos = null;

	String pincode_setalarm_active;
	String pincode_stopalarm_active;
	String pincode_from_txt = "";

	/**
	 * Stays 0.0 until a fix is read; the status checker skips uploads while both coordinates are
	 * 0.0.
	 */
	private double loc_lat = 0.0;
	private double loc_lon = 0.0;

	Location location;

	LocationListener locationListener;
	protected LocationManager locationManager;

	String guid;
	SharedPreferences UserDetails;

	/**
	 * Shows a PIN dialog that cannot be dismissed by tapping outside; cancelable adds a Cancel
	 * button. A wrong PIN counts a failure and opens the dialog again with the same cancelable
	 * value. A Logout button is offered in every case.
	 */
	public void run_pin_check(boolean cancelable) {

		AlertDialog.Builder alert = new AlertDialog.Builder(StandbyActivity.this);

		alert.setTitle("Enter PIN");
		alert.setMessage("Pleae enter your PIN");

		// Set an EditText view to get user input
		final EditText input = new EditText(this);

		input.setInputType(InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		input.setTransformationMethod(PasswordTransformationMethod
				.getInstance());

		alert.setView(input);
		alert.setCancelable(false);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();

				// The same Ok handler serves the startup and stop-alarm checks, so a correct PIN
				// always calls close_alert, clears my_alert_active and saves the inactive state
				// before restarting.
				if (value.equals(pincode_from_txt)) {

					try {
						ServerUtilities.close_alert();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {

						// close location service and associated listeners as we 
						// no longer require the location etc..
						if (locationListener != null && gps.isGPSEnabled) {

							Log.v("1234",
									"location manager exists and we will attempt to remove  ");
							locationMangaer.removeUpdates(locationListener);
							locationMangaer = null;

						}

						my_alert_active = false;
						standby_text.setText("Activate");
						settings_btn.setVisibility(View.VISIBLE);
						
						boolean saved_alert = save_alert_state();
						
						if (saved_alert) {
							Intent intent = getIntent();
							// Removing check_pin keeps the restarted activity from prompting for
							// the PIN again at startup.
							intent.removeExtra("check_pin");
							finish();
							startActivity(intent);
						}
						
					}
				} else {
					login_fail++;
					Toast.makeText(getApplicationContext(),
							"Your PIN is incorrect", Toast.LENGTH_SHORT).show();
					if (cancelable) {
						run_pin_check(true);
					} else {
						run_pin_check(false);
					}
				}
			}
		});
		if (cancelable) {
			alert.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) { // Canceled.
						}
					});
		}
		alert.setNeutralButton("Logout",
				new DialogInterface.OnClickListener() {
					// logout runs first and its failures are caught, so the finally block still
					// deletes the six files, from the user id to the saved alert state, and then
					// opens MainActivity.
					public void onClick(DialogInterface dialog, int which) {

						File dir = getFilesDir();
						try {
							logout();
						} catch (Exception e) {
							e.printStackTrace();
						} finally {

							File file = new File(dir, "gua-rid.txt");
							File file2 = new File(dir, "gua-safety-numbers.txt");
							File file4 = new File(dir, "gua-user.txt");
							File file3 = new File(dir, "gua-gcm.txt");
							File file5 = new File(dir, "gua-pin.txt");
							File file6 = new File(dir, "gua-alert.txt");

							file.delete();
							file2.delete();
							file4.delete();
							file3.delete();
							file5.delete();
							file6.delete();

							Intent myIntent = new Intent(
									StandbyActivity.this,
									MainActivity.class);
							startActivity(myIntent);

						}

					}
				});

		alert.show();

	}

	/**
	 * Registers the device with the fixed value 000 through setup_device; failures are printed and
	 * swallowed.
	 */
	public void logout() {

		try {
			ServerUtilities.setup_device(StandbyActivity.this, "000");

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Each row with active equal to 0 is a pending request that reveals the sender button and
	 * shows a toast, so three pending rows give three toasts. A row without an active field counts
	 * as active because is_active starts at 1. The button fetches the associations again and
	 * passes the JSON text as sender_obj to SenderSafetynetActivity.
	 */
	public void check_pending_requests(){
		
		JSONArray associations_obj = ServerUtilities.sender_associations(StandbyActivity.this);

		Log.v("1234", "associations_obj " + associations_obj);

		if (associations_obj != null) {

			for (int i = 0; i < associations_obj.length(); i++) {
				JSONObject row = null;
				try {
					row = associations_obj.getJSONObject(i);

				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				int is_active = 1;
				
				try {
					is_active = row.getInt("active");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}		
				if(is_active==0){
					//show button
					sender_btn.setVisibility(View.VISIBLE);
					Toast.makeText(getApplicationContext(),
							"New Safety Net Member Request Pending.",
							Toast.LENGTH_SHORT).show();
					sender_btn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							loadImgView.setVisibility(View.VISIBLE);
							Intent myIntent = new Intent(
									StandbyActivity.this,
									SenderSafetynetActivity.class);
							
							Bundle b = new Bundle();
							
							b.putString("sender_obj", ServerUtilities.sender_associations(StandbyActivity.this).toString());
							
							myIntent.putExtras(b);
							
							startActivity(myIntent);
						}
					});
				}
			}

		}
	}
	
	
	 /**
	  * Overwrites gua-alert.txt with 1 and duress_id while my_alert_active is set, or 0,0
	  * otherwise, the format load_data reads back. Returns true only after both write and close
	  * succeed; on any exception it returns false, and the existence check that follows only logs.
	  */
	 public boolean save_alert_state()
     {
		 boolean file_saved = false;
                                                      	 		
				String alert_file_str = null;
				alert_fos = null; 
		        String FILENAME = "gua-alert.txt";
		        
				if(my_alert_active==true ){
					alert_file_str = "1,"  + duress_id;
					Log.i("Guardian App", "saving alert active ");
				}else{
					alert_file_str = "0,0";
					Log.i("Guardian App", "saving alert turned off ");
				}
		        
				alert_file_str = alert_file_str.trim();
				
				try {

					Log.i("Guardian App", "trying to get output file "+FILENAME);  
					alert_fos = openFileOutput(FILENAME, Context.MODE_PRIVATE);  
					Log.i("Guardian App", "file open "+alert_fos);  

					try {

						Log.i("Guardian App", "try to save alert state ");  
						alert_fos.write(alert_file_str.getBytes());
						alert_fos.close();  
						
						file_saved = true;
						return file_saved;

					} catch (IOException e) {
						Log.i("Guardian App", "error writting file");  
						e.printStackTrace();
					}

				} catch (FileNotFoundException e) {

					Log.i("Guardian App", "error getting file");  
					e.printStackTrace();
				}catch (Exception ex){

					Log.i("Guardian App", "error e "+ex);  
					ex.printStackTrace();

				}
				File check_file = getFileStreamPath("gua-alert.txt");

				if (check_file.exists() ) {  
					Log.i("Guardian App", "file exists");  
				}else{
					Log.i("Guardian App", "no file");  
				}
				
				return file_saved;
     }

		@Override
		protected void onActivityResult(int requestCode, int resultCode,
				Intent data) {
			// Results go to the billing helper first; with no helper, as on the paid path and
			// after onDestroy, the method returns without calling super.
			System.out.println("onActivityResult(" + requestCode + ","
					+ resultCode + "," + data);

			if (mHelper == null)
				return;

			// Pass on the activity result to the helper for handling
			if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
				// not handled, so handle it ourselves (here's where you'd
				// perform any handling of activity results not related to in-app
				// billing...
				super.onActivityResult(requestCode, resultCode, data);
			} else {
				System.out.println("onActivityResult handled by IABUtil.");
			}
		}
	 
		/**
		 * Acts only when is_paid is true: it stores PaidUser, reports the payment through
		 * flag_paid and, if that succeeds, restarts the activity so load_data runs again; a failed
		 * flag_paid leaves the preference set but the screen unchanged.
		 */
		private void updateUi() {
			
			if(is_paid){
			SharedPreferences prefEditor = getApplicationContext().getSharedPreferences(
					"UserDetails", MODE_PRIVATE);
			SharedPreferences.Editor editor = prefEditor.edit();

			editor.putBoolean("PaidUser", true);
			editor.commit();
			boolean flag_paid = false;
			flag_paid = ServerUtilities.flag_paid(StandbyActivity.this);
			
			if(flag_paid){
				Log.d("Guardian App", "paid worked");
				
				Toast.makeText(getApplicationContext(), "Account upgraded",
						Toast.LENGTH_SHORT).show();

				Intent intent = getIntent();
				finish();
				startActivity(intent);
			}
			}
		}

}
