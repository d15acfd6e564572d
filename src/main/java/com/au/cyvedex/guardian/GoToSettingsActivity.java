/*
 * Shows a full-screen, portrait, non-cancelable dialog with no layout behind it, asking the user
 * to log in to an account. "Account Settings" opens the system sync settings screen. "Cancel"
 * closes the dialog and sends the user to the home screen.
 */
package com.au.cyvedex.guardian;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;

public class GoToSettingsActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Must be Logged in to a Google Account");
        alert.setMessage("Login to your account");
        // Without this, the back key could dismiss the dialog and leave an empty activity on
        // screen.
        alert.setCancelable(false);

        final Activity activity = this;

        alert.setPositiveButton("Account Settings",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        activity.startActivity(new Intent(
                                Settings.ACTION_SYNC_SETTINGS));
                    }
                });
        alert.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                        Intent myIntent = new Intent(Intent.ACTION_MAIN);
                        myIntent.addCategory(Intent.CATEGORY_HOME);
                        // ACTION_MAIN with CATEGORY_HOME brings up the launcher, which moves the
                        // user out of the app; this activity is not finished and stays in its
                        // task.
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(myIntent);

                    }
                });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();

    }

}
