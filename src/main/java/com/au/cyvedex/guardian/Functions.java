/*
 * Groups helpers that the activities call: a connectivity test, a one-button alert, font and bold
 * setters, keyboard hiding, and readers for the pin file. Each of the three pin readers calls
 * get_pincode again, which reads the first line of gua-pin.txt from the app's private files. Each
 * reader then splits that line on commas and picks one field. The result is also stored in a
 * static field, so the last value read is shared by every caller in the process.
 */
package com.au.cyvedex.guardian;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;


public class Functions {

    String to_act;
    Activity this_activity;
    /**
     * Cache shared by pincode_from_txt(); set to "" when no pin line is found.
     */
    static String pincode_from_txt = "";
    public static String pincode_startalarm_active;
    static String pincode_stopalarm_active;


    /**
     * Returns true only when an active network exists and reports itself both available and
     * connected. In airplane mode getActiveNetworkInfo gives null and the result is false.
     */
    public boolean checkInternetConnection(Activity _activity) {
        ConnectivityManager conMgr = (ConnectivityManager) _activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr.getActiveNetworkInfo() != null
                && conMgr.getActiveNetworkInfo().isAvailable()
                && conMgr.getActiveNetworkInfo().isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    public void general_alert(final Activity _activity, String title, String message) {
        AlertDialog.Builder alert_dialog = new AlertDialog.Builder(_activity);

        // Not cancelable, so the back key cannot dismiss it; the OK button is the only way to
        // close it.
        alert_dialog.setMessage(message).setCancelable(false).setTitle(title).setPositiveButton(("OK"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = alert_dialog.create();
        alert.show();

    }

    public void setLayoutFont(Typeface tf, TextView ... params) {
        for(int i = 0; i < params.length; i++) {
            params[i].setTypeface(tf);
            // This second call replaces the first, so every view ends up bold in tf.
            params[i].setTypeface(tf, Typeface.BOLD);
        }
    }

    public void setBold(TextView ... params) {
        for(int i = 0; i < params.length; i++) {
            // A null typeface with BOLD gives the default typeface in bold.
            params[i].setTypeface(null, Typeface.BOLD);
        }
    }



    public void layout_touch_hide_keyboard(final Activity _activity, View layout)
    {
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideSoftKeyboard(_activity);
                // Returning false leaves the touch unconsumed, so the layout's other handling of
                // the event still runs.
                return false;
            }
        });

        }




    public void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Uses the decor view's token, so it needs no view to hold focus.
        inputMethodManager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }



    /**
     * Returns field 1 of the pin line, or "0" when there is no line; for "1234,1,0" it returns
     * "1". If the field test fails, the static keeps whatever it held before.
     */
    public static String pincode_setalarm_active(Activity _this) { //get pin_active mode

        String pincode_str = get_pincode(_this);
        Log.v("1234", "pincode loaded");
        if (pincode_str.equalsIgnoreCase("")) {
            Log.v("1234", "no pin code set ");
            pincode_startalarm_active = "0"; //no pincode
        } else {
            String[] pincode_array = pincode_str.split(",");

            if (pincode_array[1] != null && pincode_array[1] != "") {
                pincode_startalarm_active = pincode_array[1];
                Log.v("1234", "pin start active " + pincode_startalarm_active);
            }
        }
        return pincode_startalarm_active;
    }

    /**
     * Follows the same pattern as the start reader but takes field 2; for "1234,1,0" it returns
     * "0".
     */
    public static String pincode_stopalarm_active(Activity _this) { //get pin_active mode

        String pincode_str = get_pincode(_this);
        Log.v("1234", "pincode loaded");
        if (pincode_str.equalsIgnoreCase("")) {
            Log.v("1234", "no pin code set ");
            pincode_stopalarm_active = "0"; //no pincode
        } else {

            String[] pincode_array = pincode_str.split(",");

            if (pincode_array[2] != null && pincode_array[2] != "") {
                pincode_stopalarm_active = pincode_array[2];
                Log.v("1234", "pin stop active " + pincode_stopalarm_active);
            }
        }
        return pincode_stopalarm_active;
    }


    /**
     * Returns field 0, the pin itself, or "" when no pin line exists; for "1234,1,0" it returns
     * "1234".
     */
    public static String pincode_from_txt(Activity _this) { //get the pin code itself

        String pincode_str = get_pincode(_this);
        Log.v("1234", "pincode loaded");
        if (pincode_str.equalsIgnoreCase("")) {
            Log.v("1234", "no pin code set ");
            pincode_from_txt = "";
        } else {
            String[] pincode_array = pincode_str.split(",");

            if (pincode_array[0] != null && pincode_array[0] != "") {
                pincode_from_txt = pincode_array[0];
            }
        }
        return pincode_from_txt;
    }

    /**
     * Reads only the first line. A missing file, an empty file (readLine gives null) or an
     * IOException while reading each yield "". For a file starting "1234,1,0" followed by more
     * lines, it returns "1234,1,0".
     */
    private static String get_pincode(Activity _this) { //read the first line of the pin file

        Log.e("Test", "going to get pin file");

        File pinfile = _this.getFileStreamPath("gua-pin.txt");
        String s;
        if (pinfile.exists()) {  //if pin file exists


            Log.e("Test", "file exists");
            FileInputStream fis_pin = null;
            s = null;
            try {
                fis_pin = _this.openFileInput("gua-pin.txt");
            } catch (FileNotFoundException e) {
                Log.e("Test", "error reading pin file");
                e.printStackTrace();
            }
            InputStreamReader in_pin = new InputStreamReader(fis_pin);
            BufferedReader br_pin = new BufferedReader(in_pin);
            try {
                s = br_pin.readLine();
                br_pin.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("Test", "file not exists");
            s = "";
        }
        return s == null ? "" : s;
    }
}
