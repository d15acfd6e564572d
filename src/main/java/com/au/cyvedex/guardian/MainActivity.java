package com.au.cyvedex.guardian;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Start screen of a user who is not logged in: registers the device with GCM when no registration
 * id is stored, and offers to create a profile or to log in.
 */
public class MainActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.main);

        // GCM registration blocks, so it runs off the UI thread.
        if (CommonUtilities.getRegistrationId(this).isEmpty()) {
            new Thread() {
                public void run() {
                    try {
                        String regId = GoogleCloudMessaging.getInstance(MainActivity.this).register(CommonUtilities.SENDER_ID);
                        CommonUtilities.storeRegistrationId(MainActivity.this, regId);
                    } catch (IOException e) {
                        Log.e(CommonUtilities.TAG, "GCM registration failed: " + e);
                    }
                }
            }.start();
        }
    }

    public void MenuButtonOnClick(View v) {
        if (v.getId() == R.id.B_create_profile) {
            Log.e("Test", "create profile clicked");
            startActivity(new Intent(MainActivity.this, CreateAccountActivity.class));
        }
        if (v.getId() == R.id.B_login) {
            Log.e("Test", "login clicked");
            startActivity(new Intent(MainActivity.this, LoginActivity.class));
        }
    }
}
