/*
 * Runs the screen shown for a pushed alert, identified by the duress_id extra. On creation it asks
 * the server whether that alert is still active; if so it plays a looping sound and vibration on a
 * worker thread, and otherwise it opens StandbyActivity. While the alert is active, a handler loop
 * on the main thread repeats every 10 seconds: it redraws map markers for the people tied to the
 * alert, uploads this device's position and rechecks the alert, opening StandbyActivity once the
 * alert ends. Tapping a marker offers to phone that person, and the buttons silence the alarm,
 * call the sender or return to standby.
 */
package com.au.cyvedex.guardian;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertActivity extends FragmentActivity {
	public static String new_line = System.getProperty("line.separator");
	
	private GoogleMap mMap;
	
	/**
	 * True while the server still lists this alert first. It is set in onCreate and updated by
	 * m_statusChecker, and onResume reads it to decide between starting the loops and silencing
	 * the alarm.
	 */
	boolean alert_active;
	
    GPSTracker gps;
    
    private Thread locationTread;
	/**
	 * 3,600,000 ms, or one hour: the longest time alertThread waits before its finally block stops
	 * the sound.
	 */
	protected int _alarmTime = 60 * 60 * 1000; // how long the alarm keeps playing
	long[] pattern = { 200, 200, 200, 200, 200, 200 };
	/**
	 * This is the index in pattern where each repetition restarts, not a repeat count.
	 */
	int repeat = 1; // Repeat indefinitely
	
	/**
	 * The delay shared by both self-rescheduling runnables below.
	 */
	protected int _locationTime = 10 * 1000; // get location every 10 seconds
										
	private MediaPlayer mp;
	Vibrator vibrator;
	Handler m_handler;
   
 // Location
    Location location; 
    LocationManager locationMangaer;
    LocationListener locationListener;
    
    TextView name;
    
    String from, ph_number, duress_id, users_guid;
    
    Button handle;
    SlidingDrawer sd;
    
	private Functions functions = new Functions();   
	
	/**
	 * A value of 0.0 in both fields means no fix has been read yet; the sending loops skip the
	 * upload only when both are zero.
	 */
	private double loc_lat = 0.0;
	private double loc_lon = 0.0;   
	
	/**
	 * This is a single Thread object, so it can be started only once; onCreate starts it when the
	 * alert is active.
	 */
	Thread alertThread = new Thread() // make alarm thread
	{
		@Override
		public void run() // vibrate and play the alarm sound until the alarm time is over
		{
			try {
				// wait needs this thread's own monitor, hence the synchronized block. It returns
				// after _alarmTime or throws on interrupt, and the finally block stops the player
				// in both cases.
				synchronized (this) {
					vibrator.vibrate(pattern, repeat);
					mp.start();
					wait(_alarmTime);
					}
				} catch (InterruptedException ex) {
					Log.v("1234", "error"); 
				} finally {												
					mp.stop();
				}
			}
		};
	
	/**
	 * Status loop: it draws the markers first, then sends this device's location, then checks the
	 * alert, and finally posts itself again. onPause removes it from the handler.
	 */
	Runnable m_statusChecker = new Runnable() {
		@Override 
		public void run() {	
		Log.e("Test", "Get locations"); 
		
		get_new_associations();
		if (loc_lat != 0.0 || loc_lon != 0.0){
			send_location();
		}
	// now check if a new alert was pushed
		if ( check_active_alerts() ){
			alert_active = true;	
		} else { 	//-- else no new alert was found	
			Log.v("1234", "no active alert found");
			// Only the change from active to inactive opens StandbyActivity, so later passes with
			// no alert do not launch it again.
			if (alert_active == true) {
				alert_active = false;
				Intent myIntent = new Intent(AlertActivity.this, StandbyActivity.class);
				AlertActivity.this.startActivity(myIntent);
			}
		}
		m_handler.postDelayed(m_statusChecker, _locationTime); // every 10 seconds
	  }
	}; // end get locations loop
	
	// keeps sending this user's location
	Runnable r_alert_sender = new Runnable() { 
		@Override 
		public void run() {	
			if (loc_lat != 0.0 || loc_lon != 0.0){
    			send_location();
    		}
		// This loop only uploads the position. onPause removes m_statusChecker but not this
		// callback.
		m_handler.postDelayed(r_alert_sender, _locationTime); // every 10 seconds
	  }
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Log.e("Test", "hi from alert");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.alert);
        
        getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // permitAll lets the synchronous ServerUtilities calls made on the main thread, both here
        // and from the handler loops, run without a StrictMode violation.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        
        mp = MediaPlayer.create(this, R.raw.alert2);
        
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		
		name = (TextView) findViewById(R.id.name);
        // getExtras must not be null, so the launching intent has to carry name, ph_number and
        // duress_id.
        from = getIntent().getExtras().getString("name");
        ph_number = getIntent().getExtras().getString("ph_number");
        duress_id = getIntent().getExtras().getString("duress_id");
        
        if (getIntent().hasExtra("users_guid")){
        	users_guid = getIntent().getExtras().getString("users_guid");
        	// The screen-dim wake lock is taken only when a users_guid extra is present.
        	PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        	PowerManager.WakeLock wl = pm.newWakeLock(
        	        PowerManager.SCREEN_DIM_WAKE_LOCK,
        	        "TAG");
        	wl.acquire();
        }
        
        // The map must exist before the loops start, because get_new_associations begins by
        // clearing it.
        setUpMapIfNeeded();
        
        // Get a handler that can be used to post to the main thread
        m_handler = new Handler();
        
        // This server check runs synchronously, and its answer decides between sounding the alarm
        // and going straight to standby.
        if ( check_active_alerts() ){
           	alert_active = true;
        	Log.e("Test", "savedInstanceState " + from);
        	Log.e("Test", "users_guid " + users_guid);
        	Log.e("Test", "duress_id " + duress_id);
        	
        	alertThread.start(); // play alarm
        	
        	// When the clip finishes, restart plays it again with vibration, so the sound keeps
        	// repeating until something stops it.
        	mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) { restart(); } 
            	}); 
            
        } else {
    		Log.e("Test", "the pushed alert no longer exists"); 
    		Intent myIntent = new Intent(AlertActivity.this, StandbyActivity.class);
    		AlertActivity.this.startActivity(myIntent);
    	}
    
	}
      
    /**
     * Looks up the map fragment by R.id.mapview; later calls do nothing once mMap is set.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapview))
                    .getMap();
            // Check if we were successful in obtaining the map.
            if (mMap != null) {
                setUpMap();
            }
        }
    }
    
	private void setUpMap() {	
        // Unlike the sending loops, this needs both coordinates to be non-zero before the camera
        // moves. On first creation they are still 0.0, because get_location runs later, in
        // onResume.
        if (loc_lat != 0.0 && loc_lon != 0.0)
            { CameraPosition cameraPosition = new CameraPosition.Builder()
        		    .target( new LatLng (loc_lat, loc_lon) ) 
        		    .zoom(17)         
        		    .bearing(0)        
        		    .tilt(0)           
        		    .build();          

        		mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
		// tapping a marker offers to call that person
		 mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() 
		   	{
		           @Override
		           public boolean onMarkerClick(Marker marker) {
		        	   
		               marker.hideInfoWindow();
		               // get_new_associations sets the snippet as "Ph: " followed by the phone
		               // number, so removing that prefix and trimming gives the dial string: "Ph:
		               // 12345 " becomes 12345.
		               String phone = marker.getSnippet();
		               phone = phone.replace("Ph: ", "");
		               String clean_phone = phone.trim();
		        	 
		        	   LayoutInflater li = LayoutInflater.from(AlertActivity.this);
			   			View promptsView = li.inflate(R.layout.maindialog, null, false);
		                
		                TextView text = (TextView)promptsView.findViewById(R.id.TextView01);
		                text.setText("Ph: " + phone);
		                
		               // setCancelable(false) means only the Call and Close buttons can dismiss
		               // the dialog.
		               AlertDialog.Builder dialog1 = new AlertDialog.Builder( AlertActivity.this, R.style.cust_dialog);
		        	   dialog1.setView(promptsView);
		        	   dialog1.setTitle(marker.getTitle())
		                 .setCancelable(false)
		                 .setPositiveButton("Call",new DialogInterface.OnClickListener() {
		                     @Override
		                     public void onClick(DialogInterface dialog,int id) {
		                    	 Log.e("Map", "clean_phone *"+ clean_phone + "*");
		                    	 // ACTION_CALL places the call at once rather than opening the
		                    	 // dialer, and it needs the CALL_PHONE permission.
		                    	 Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + clean_phone));
		                     	 startActivity(intent);
		                         
		                     }
		                 })
		                 .setNegativeButton("Close",new DialogInterface.OnClickListener() {
		                     @Override 
		                     public void onClick(DialogInterface dialog,int id) {
		                     dialog.cancel();
		                 	}
		                 });
		        	   
		                	AlertDialog dialog = dialog1.create();
		                	dialog.show();    
		               // Returning true consumes the tap, so the map's default marker behavior of
		               // showing the info window and moving the camera does not run.
		               return true;
		           }
		       });
    }
	
	/**
	 * Clears location, then reads a fix from gps; if no fix is available, loc_lat and loc_lon keep
	 * their previous values.
	 */
	public void get_location() {
		
		location = null;
		if (gps.canGetLocation) { // gps enabled
				
			location = gps.getLocation();
			if (location != null) {
				loc_lat = location.getLatitude();
				loc_lon = location.getLongitude();
				Log.v("location", "lat " + loc_lat);
			} 
		} 
	}
	
    @Override
    public void onResume(){
    	super.onResume();
    	
    	// A fresh tracker is created on every resume, and onPause stops the current one with
    	// stopUsingGPS.
    	gps = new GPSTracker(this);    
      	
    	get_location();
    	
    	Log.e("Test", "alert resumed");
    	
    	// alert_active comes from onCreate or from the last status check. When it is true, the
    	// status loop, the sender loop and the screen setup all start here.
    	if (alert_active == true){
    	
    		m_statusChecker.run();
    		r_alert_sender.run();
    		run_main();
    	
    	} else {
    		// With no active alert, the sound and vibration are stopped.
    		alertThread.stop();
    		mp.stop();
			vibrator.cancel();
    	}
    }
    
    /**
     * Fills in the sender's name, shows it as a toast, and wires the drawer so its handle reads
     * Map when closed and Close when open.
     */
    public void run_main() {
    	name.setText("Alert from\n " + from);
    	
    	Toast.makeText(getApplicationContext(), from, Toast.LENGTH_SHORT).show();
	
		sd = (SlidingDrawer) findViewById(R.id.drawer);
		handle  = (Button) findViewById(R.id.handle);
		
		sd.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener () {
			@Override
			public void onDrawerClosed() {
				Log.v("1234", " Map closed - stop sending  the guardians locations");
				handle.setText("Map");
			}
		});
		
		sd.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener () {
	   	  @Override
	   	  public void onDrawerOpened() {
	   		  Log.v("1234", " Map open - start sending  the guardians locations");
	   		  // Opening the map drawer silences the alarm sound and the vibration.
	   		  mp.stop();
	   		  vibrator.cancel();
	   		  handle.setText("Close");
	   	     }
	   	  });
		
	// start the loop that sends the location and plots all associates on the map
	m_statusChecker.run();
	
   }
    
    /**
     * Refreshes the fix the same way get_location does, then uploads the current coordinates with
     * empty direction strings and a satellite count of "0". If no new fix was read, the last known
     * values are sent.
     */
    public void send_location() {
		boolean sent = false;	
		
		location = null;
		
		if (gps.canGetLocation) { // gps enabled
				
			location = gps.getLocation();
			if (location != null) {
				loc_lat = location.getLatitude();
				loc_lon = location.getLongitude();
				Log.v("location", "lat " + loc_lat);
			} 
		} 
		
		
		String time = make_time();
		Log.e("date", " time =" + time);
		String lat_direction = "";
		String lon_direction = "";
		String gps_sats = "0";
	
			try {
				
				// Any failure from the upload is only printed, and the loop carries on at its next
				// tick.
				sent = ServerUtilities.send_location(AlertActivity.this,
									loc_lat, lat_direction,
									loc_lon, lon_direction, time, gps_sats);
	
		    } catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		
/**
 * Clears every marker, then fetches the people tied to duress_id and adds one marker per row, so
 * each pass draws the latest reply; a failed fetch leaves the map empty.
 */
public void get_new_associations(){
		
		Log.e("Test", "NEW Will get all associated helpers of this user");
		Log.e("Test", "set duress id is " + duress_id);
		
		mMap.clear();
		
		 JSONArray associations_obj = null;
		 
			try {
				associations_obj = ServerUtilities.association_locations(AlertActivity.this, duress_id);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
			Log.v("1234", "associations_obj "+ associations_obj);
			
			if (associations_obj != null) {			
				for (int i = 0; i < associations_obj.length(); i++) {
				JSONObject associate_row = null;
				
				try {
					associate_row = associations_obj.getJSONObject(i);
					Log.v("1234", "association row "+ associate_row);
				} catch (JSONException e) {
					e.printStackTrace();
					Log.v("1234", "associate_row error "+ e);
				}
				
				try {		
					String user_name = associate_row.getString("user_name");
					String user_phone = associate_row.getString("user_phone");
					String received_lat =  associate_row.getString("latitude");
					String received_lon = associate_row.getString("longitude");
					// A duress_trigger_user value of 1 marks the person who raised the alert; any
					// other value is drawn as a guardian.
					int duress_trigger_user = associate_row.getInt("duress_trigger_user");
					associate_row.getString("duress_alert_active");
																	
					Log.v("1234", "associate_name "+user_name);
					Log.v("1234", "associate_user_phone "+user_phone);
					Log.v("1234", "received_lat "+received_lat);
					Log.v("1234", "received_lon "+received_lon);				
					Log.v("1234", "will call location of this associate e "+user_name);
					
					Log.v("1234", "duress_trigger_user "+duress_trigger_user);
					
											
						// The coordinates arrive as strings and must parse as doubles.
						Double this_lat = Double.parseDouble(received_lat);
						Double this_lon = Double.parseDouble(received_lon);
						
						String title = "";
						
						if (duress_trigger_user == 1 ) {
							Log.v("1234", "this user is in trouble");
							title = user_name + " needs help";
						} else {
							title = "Guardian -" + user_name;
						}
						
					 	BitmapDescriptor pin_helpee = BitmapDescriptorFactory.fromResource(R.drawable.map_marker);
						BitmapDescriptor pin_helper = BitmapDescriptorFactory.fromResource(R.drawable.map_marker2); 
						
						// The person in trouble gets the map_marker icon and the camera centers on
						// them at zoom 17, but only when their position is not 0.0, 0.0. Guardians
						// get map_marker2 and are added whatever their coordinates.
						if (duress_trigger_user == 1 ) {
							
							if (this_lat != 0.0 && this_lon != 0.0) {		
							
									CameraPosition cameraPosition = new CameraPosition.Builder()
									.target( new LatLng (this_lat, this_lon) ) 
									.zoom(17)         
									.bearing(0)        
									.tilt(0)           
									.build();          

									mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
							
								Marker m = mMap.addMarker(new MarkerOptions()
										 .position(new LatLng(this_lat, this_lon) )
										 .title(title)
										 .snippet("Ph: " + user_phone)
										 .draggable(false)
										 .icon(pin_helpee));
								 
										m.hideInfoWindow();
									}
						} else {
							Marker m = mMap.addMarker(new MarkerOptions()
							 .position(new LatLng(this_lat, this_lon) )
							 .title(title)
							 .snippet("Ph: " + user_phone)
							 .draggable(false)
							 .icon(pin_helper));

							m.hideInfoWindow();
					 	}
				 
					} catch (JSONException e1) {
					e1.printStackTrace();
					Log.v("1234", "pin setup error here " + e1);
		    		}
				Log.v("1234", "end loop");
			}
		}
	}	
	
	/**
	 * Builds the upload timestamp as year-month-day hour:minute:second from the device clock with
	 * no zero padding, so a time of 9:07:04 becomes 9:7:4.
	 */
	public String make_time() {
	
		final Calendar c = Calendar.getInstance();
		int mYear = c.get(Calendar.YEAR);
		int mMonth = c.get(Calendar.MONTH) + 1; // Calendar months start at 0
		int mDay = c.get(Calendar.DAY_OF_MONTH);
		int hour =  c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		int seconds =  c.get(Calendar.SECOND);
		
       String date_time = mYear + "-" + mMonth + "-" + mDay + " " + hour + ":" +  minute + ":" + seconds;
	   return date_time;
	     
	}
	
	/**
	 * Called each time the clip completes. It replays the clip and restarts the vibration pattern,
	 * then requests a one-shot vibration of 15000 ms.
	 */
	public void restart() {
		Log.e("Test", "replay");
		mp.start();
		long[] pattern = { 200, 200, 200, 200, 200, 200 };
		int repeat = 1; // Repeat indefinitely
		vibrator.vibrate(pattern, repeat);
		vibrator.vibrate(15000);	
	
	}
	
    /**
     * Every button first silences the sound and vibration. Then B_stop hides itself, B_standby
     * returns to StandbyActivity and finishes this activity, and B_call dials the sender's
     * ph_number if the device has telephony.
     */
    public void MenuButtonOnClick(View v) {
    	mp.stop();
    	vibrator.cancel();
    	
    	if (v.getId() == R.id.B_stop) {
    		// The stop button disappears after one press.
    		v.setVisibility(View.GONE);
    	} 
    	
    	if (v.getId() == R.id.B_standby) {
    		
    		Intent myIntent = new Intent(AlertActivity.this, StandbyActivity.class);
    		
    		AlertActivity.this.startActivity(myIntent);
    		this.finish();
    		
    	} 
    	if (v.getId() == R.id.B_call) {
    		
      		if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)){
    		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + ph_number));
    		startActivity(intent);
    		  } else {
    			  Toast.makeText(getApplicationContext(),"You cannot make calls on this device.",
                          Toast.LENGTH_SHORT).show();
    		  }
    	} 
    	
    	
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	Log.e("Test", "PAUSED *****");
    	// Stops GPS updates and drops pending status-loop runs; onResume builds a new tracker and
    	// starts the loops again if the alert is still active.
    	gps.stopUsingGPS();
    	m_handler.removeCallbacks(m_statusChecker); 
    	
    	}
    @Override
	  public boolean onKeyDown(int keyCode, KeyEvent event) {
	      //Override the system's back button
	      if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	          // The first press skips super.onKeyDown entirely; only key repeats with a count
	          // above zero reach the default handling.
	          return false;
	      }
	      return super.onKeyDown(keyCode, event);
	  }
    
    // only the first active alert is compared with this alert's duress id
    public boolean check_active_alerts () {
  		
  		String duress_str = null;
  		
        JSONArray  duress_obj= null;
    	String duress_guid = "";
    	JSONObject active_row = null;
  			
		try {
			// The server reply is a JSON array as text. If the call fails, duress_str stays null
			// and the method returns false.
			duress_str = ServerUtilities.check_active_alerts(AlertActivity.this);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		if (duress_str != null) {

			try {
				duress_obj = new JSONArray(duress_str);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// The first row with a duress_guid decides the result. With rows for alerts A then B
			// and a duress_id of B, the check returns false; an empty array also returns false.
			for (int i = 0; i < duress_obj.length(); i++) {	
				try {
					
					active_row = duress_obj.getJSONObject(i);		
				} catch (JSONException e) {
					e.printStackTrace();
				}
				 try {	 
					 // Only duress_guid is kept from these reads. If trigger_user_guid is missing,
					 // the read throws before duress_guid is assigned, so duress_guid keeps its
					 // earlier value for the comparison.
					 active_row.getString("trigger_user_guid");	
					 duress_guid = active_row.getString("duress_guid");	
					 active_row.getString("trigger_user_name");	
					 active_row.getString("trigger_user_phone");	 
		 		 } catch (JSONException e) {
		 			e.printStackTrace();
		 		 }
				 
				 Log.e("Test", "duress_guid "+duress_guid);
				 Log.e("Test", "duress_id "+duress_id);
			
			
				 if (duress_guid != null) {	 
					if (duress_guid.equals(duress_id)){
						Log.e("Test", "duress id is the same");
						return true;
					} else {
						Log.e("Test", "duress_id not the same ");
						return false;
					}
				}
			}
		}
		return false;
	}
   		
}
