/*
 * Receives GCM intents from the wakeful broadcast receiver and handles them on the IntentService
 * worker thread. onHandleIntent sorts each intent by message type; for a data message it waits
 * about 25 seconds, then passes the extras to sendNotification. sendNotification reads string keys
 * from the payload and, depending on which are present, posts a notification or opens the alert
 * screen directly. The wake lock is released after the type branches finish.
 */
package com.au.cyvedex.guardian.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.au.cyvedex.guardian.AlertActivity;
import com.au.cyvedex.guardian.R;
import com.au.cyvedex.guardian.SenderSafetynetActivity;
import com.au.cyvedex.guardian.StandbyActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GCMIntentService extends IntentService {
    /**
     * Both notifications below post under this single id, so a newer one replaces whichever is
     * currently shown.
     */
    public static final int NOTIFICATION_ID = 1;
	public static final String TAG = "GCM Demo";

	public GCMIntentService() {
		// Names the worker thread on which onHandleIntent runs, one intent at a time.
		super("GCMIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		// Only non-empty extras are dispatched, and an unrecognised message type takes no action
		// before the wake lock is released.
		if (!extras.isEmpty()) {
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				// With null extras, every lookup in sendNotification throws and is caught, so all
				// values stay null and none of its branches runs.
				sendNotification(null);
			 } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				sendNotification(null);
			 } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				// Five passes of a 5000 ms sleep delay handling by about 25 seconds; an
				// interruption is swallowed, so the loop keeps going.
				for (int i = 0; i < 5; i++) {
					Log.i(TAG, "Working... " + (i + 1)	+ "/5 @ " + SystemClock.elapsedRealtime());
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
					}
				}
				Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
				sendNotification(extras);
            }
		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Each key is read in its own try block, so one failed lookup leaves the others unaffected.
	 * The three checks that follow are independent, so a single payload can both post a
	 * notification and open the alert screen.
	 */
	private void sendNotification(Bundle extras) {
		Log.i("1234", "bundle extras is = "+extras);
		String duress_id = null;
        try{
    		duress_id = extras.getString("duress_id");
    		Log.i("1234", "duress_id IS  = "+duress_id);
        }catch(Exception e){
        	e.printStackTrace();
        }
		String association_request = null;
        try{
        	association_request = extras.getString("association_request");
    		Log.i("1234", "association_request IS  = "+association_request);
        }catch(Exception e){
        	e.printStackTrace();
        }
		String name = null;
		try{
    		name = extras.getString("name");
    		Log.i("1234", "name IS  = "+name);
        }catch(Exception e){
        	e.printStackTrace();
        }
		String ph_number = null;
		try{
    		ph_number = extras.getString("ph_number");
    		Log.i("1234", "ph_number IS  = "+ph_number);
        }catch(Exception e){
        	e.printStackTrace();
        }
		String users_guid = null;
		try{
    		users_guid = extras.getString("guid");
    		Log.i("1234", "users_guid IS  = "+users_guid);
        }catch(Exception e){
        	e.printStackTrace();
        }
		String association_request_confirm = null;
		try{
    		association_request_confirm = extras.getString("association_request_confirm");
    		Log.i("1234", "association_request_confirm IS  = "+association_request_confirm);
        }catch(Exception e){
        	e.printStackTrace();
        }
		String association_request_reject = null;
		try{
    		association_request_reject = extras.getString("association_request_reject");
    		Log.i("1234", "association_request_reject IS  = "+association_request_reject);
        }catch(Exception e){
        	e.printStackTrace();
        }
		String text = null;
		try{
    		text = extras.getString("text");
    		Log.i("1234","text IS  = "+text);
        }catch(Exception e){
        	e.printStackTrace();
        }
		
		
		// Either the confirm key or the reject key leads to the same notification; only the text
		// value is passed on to StandbyActivity.
		if(association_request_confirm!=null || association_request_reject!=null){
			//an association request was confirmed or rejected
			//pop up a notification that opens StandbyActivity with the message text
	        Intent launch_intent = new Intent(this, StandbyActivity.class);

	        Bundle args1 = new Bundle();
	        args1.putBoolean("push_message", true);
	        args1.putString("push_message_text", text);
	        launch_intent.putExtras(args1);
	        
	        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent,
	        // so a tap delivers the extras from this message rather than stale ones.
	        PendingIntent contentIntent = PendingIntent.getActivity(
	                this, 0, launch_intent, PendingIntent.FLAG_CANCEL_CURRENT);
	        
	        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
	        		this)
	        .setSmallIcon(R.drawable.ic_launcher_small)
	        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
	        .setContentTitle("Guardian Request")
	        .setStyle(new NotificationCompat.BigTextStyle().bigText("Notification from Guardian"))
	        .setContentText("Notification from Guardian")
	        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
	        mBuilder.setContentIntent(contentIntent);
	        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		}
		if(association_request!=null){
			// The sender value is only logged and is not passed to the launched activity.
			String from = extras.getString("from");
			Log.i("1234","from IS  = "+from);
	        Intent launch_intent = new Intent(this, SenderSafetynetActivity.class);
	        Bundle args1 = new Bundle();
	        args1.putBoolean("new_request", true);
	        launch_intent.putExtras(args1);
	        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	        PendingIntent contentIntent = PendingIntent.getActivity(
	                this, 0, launch_intent, PendingIntent.FLAG_CANCEL_CURRENT); 
	        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
	        		this)
	        .setSmallIcon(R.drawable.ic_launcher_small)
	        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
	        .setContentTitle("New Guardian Request")
	        .setStyle(new NotificationCompat.BigTextStyle().bigText("New Guardian Member Request"))
	        .setContentText("New Guardian Member Request")
	        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
	        mBuilder.setContentIntent(contentIntent);
	        // This uses the same id as the confirm/reject notification, so if both keys arrive
	        // together this one replaces it.
	        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		}
		
		if(duress_id!=null){
	        Log.i("1234", "Name IS  = "+name);
			Intent myIntent = new Intent(this, AlertActivity.class);
			// NEW_TASK is required because the activity is started from a service context rather
			// than from an activity.
			myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Bundle args = new Bundle();
	        args.putString("name", name);
	        args.putString("ph_number", ph_number);
	        // The payload key "guid" is forwarded under the name "users_guid".
	        args.putString("users_guid", users_guid);
	        args.putString("duress_id", duress_id);
			myIntent.putExtras(args);
			// A duress message opens AlertActivity immediately instead of waiting for the user to
			// tap a notification.
			startActivity(myIntent);
		}
		 
	}
}
