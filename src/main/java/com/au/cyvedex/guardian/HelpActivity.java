/*
 * Shows the help text on a full-screen portrait screen with a back button that closes it. When the
 * activity restarts after being stopped, it launches StandbyActivity with check_pin set to true.
 * Coming back to the app while on this screen therefore routes through that screen.
 */
package com.au.cyvedex.guardian;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class HelpActivity extends Activity {

    /**
     * Holds the most recently created instance; set in onCreate.
     */
    static Activity _this;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("Test", "hi from help");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.help);
        _this = this;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);


        TextView txt1=(TextView)findViewById(R.id.text);

        // The text is set in code, so whatever the layout's text view held is replaced.
        txt1.setText("Before you can use the Guardian Safety Net app, you must create a profile in our system. To do this, tap on the 'Create Profile' button and enter your details.\n\n" +
                "Note: Your phone number is used as your unique username for your profile. If you are using a device such as a WiFi-only tablet that does not have a phone number you can use any available number at all (your home phone number for example). Messages are sent to devices and not phone numbers." +
                "After creating your profile, you can receive alerts from any user who has requested your participation in their Safety Net for free.\n\n" +
                "If you wish to be able to send alerts to other users, then simply select 'Upgrade to send alerts' and make a 1-off purchase to activate your account.\n\n" +
                "As a fully-activated Guardian Safety Net user, you can request other users to join your Safety Net. \n\n" +
                "To activate a Guardian Alert, press-and-hold the 'PRESS TO ACTIVATE' button for 2 seconds.\n\n" +
                "Your entire Safety Net will receive your alert and you can all track each other on the map.\n\n" +
                "You can also activate a PIN number for your device to avoid accidentally triggering the alerts, and to stop anyone else from deactivating an active alert without your consent.");

    }



    @Override
    public void onResume() {  // After a pause OR at startup
        super.onResume();
        // Replaces the default transition animation with a cross-fade.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
    /**
     * Only B_back acts, closing this screen with finish() and returning to whatever launched it. A
     * public void method with one View parameter is the form a layout's onClick attribute calls.
     */
    public void MenuButtonOnClick(View v){
        if (v.getId() == R.id.B_back) {
            Log.e("Test", "back clicked");
            finish();
        }
    }
    @Override
    public void onRestart() {
        super.onRestart();

        Intent myIntent = new Intent(HelpActivity.this, StandbyActivity.class);

        Bundle b = new Bundle();
        b.putBoolean("check_pin", true);

        myIntent.putExtras(b);
        startActivity(myIntent);
    }


}
