package com.au.cyvedex.guardian;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Shared constants and helpers for server communication and GCM registration.
 */
public final class CommonUtilities {

    /**
     * URL of the data server; the system property guardian.server.url points it elsewhere.
     */
    static final String SERVER_URL = System.getProperty("guardian.server.url", "https://app-server.example/php/dataServer.php");

    /**
     * Google API project id registered to use GCM.
     */
    static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Tag used on log messages.
     */
    static final String TAG = "Guardian App";

    /**
     * Intent used to display a message in the screen.
     */
    static final String DISPLAY_MESSAGE_ACTION = "com.au.cyvedex.guardian.DISPLAY_MESSAGE";

    /**
     * Intent's extra that contains the message to be displayed.
     */
    static final String EXTRA_MESSAGE = "message";

    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    static void displayMessage(Context context, String message) {
        // Receivers registered for DISPLAY_MESSAGE_ACTION read the text from EXTRA_MESSAGE.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
    /**
     * Stores the id together with the current versionCode so that getRegistrationId can discard it
     * after an app update. apply() writes asynchronously.
     */
    public static void storeRegistrationId(Context context, String regId) {
        final SharedPreferences UserDetails = context.getApplicationContext().getSharedPreferences(
        		"UserDetails", Context.MODE_PRIVATE);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = UserDetails.edit();
        editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);
        editor.apply();
    }
    /**
     * Returns "" when no id is stored or when the id was stored under another app version; callers
     * treat "" as a sign that they need to register again.
     */
    public static String getRegistrationId(Context context) {
        final SharedPreferences UserDetails = context.getApplicationContext().getSharedPreferences(
        		"UserDetails", Context.MODE_PRIVATE);
        String registrationId = UserDetails.getString("registration_id", "");
        // A stored registration id is discarded if the app version changed
        if(registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            registrationId = "";
        } else {
	        // The MIN_VALUE default makes an id that was saved without a version compare as stale.
	        int registeredVersion = UserDetails.getInt("appVersion", Integer.MIN_VALUE);
	        int currentVersion = getAppVersion(context);
	        if (registeredVersion != currentVersion) {
	            Log.i(TAG, "App version changed.");
	            registrationId = "";
	        }
        }
        return registrationId;
    }
    /**
     * Returns the application version.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
