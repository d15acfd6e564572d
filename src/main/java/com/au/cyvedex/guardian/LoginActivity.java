/*
 * Signs a user in with phone and password and stores what the server returns. Tapping login checks
 * connectivity, validates the fields and calls ServerUtilities.login. On a non-null reply it saves
 * the user details, registration id and guid to the UserDetails preferences, and writes the guid
 * to gua-rid.txt and gcm_reg_id to gua-gcm.txt. It then writes gua-user.txt through
 * save_user_details, which also starts SettingsActivity. Finally it calls
 * ServerUtilities.setup_device and starts StandbyActivity. A loading image is shown on each tap
 * and hidden on every failure path and on resume.
 */
package com.au.cyvedex.guardian;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

    /**
     * Static reference to the current instance, set in onCreate and used as the Context for file
     * writes.
     */
    public static Context _this;
    SharedPreferences UserDetails;
    EditText my_phone_view, my_pass_view;
    /**
     * name, email and pic start as "". A key missing from the server reply keeps the field's
     * earlier value, so on a first login it stays "".
     */
    String   name="", email="", password, phone, pic="";
    public ImageView loadImgView;

    private Functions functions = new Functions();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("Test", "hi from login");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.login);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (Build.VERSION.SDK_INT > 9) {
            // Permits every operation on this thread, disk and network included, so StrictMode
            // raises no penalty when login and file work run from the click handler.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

        }

        _this = this;

        my_phone_view = (EditText) findViewById(R.id.phone);
        my_pass_view = (EditText) findViewById(R.id.pass);
        LinearLayout layout = (LinearLayout) findViewById(R.id.login);

        // Touching anywhere on the login layout hides the soft keyboard.
        functions.layout_touch_hide_keyboard(this,layout);

        loadImgView = (ImageView) findViewById(R.id.loading_image);

        // Private preferences file named "UserDetails"; the saved values are visible to any code
        // that opens it by that name.
        UserDetails = getApplicationContext().getSharedPreferences("UserDetails", Context.MODE_PRIVATE);

    }

    public void MenuButtonOnClick(View v) {

        // Shown before the id checks, for any tapped view. Each failure branch below hides it
        // again, and onResume hides it after navigation.
        loadImgView.setVisibility(View.VISIBLE);

        if (v.getId() == R.id.B_back) {

            Intent myIntent = new Intent(LoginActivity.this, MainActivity.class);
            startActivity(myIntent);
        }

        if (v.getId() == R.id.B_login) {

            if( functions.checkInternetConnection(this)){

                // Read before the login attempt, so the same id goes to the preferences, to
                // gua-gcm.txt and to setup_device.
                String gcm_reg_id = CommonUtilities.getRegistrationId(this);
                String guid = "";

                Log.e("Test", "login clicked");
                Log.e("Test", "debug 1");

                phone = my_phone_view.getText().toString();
                password = my_pass_view.getText().toString();


                // Both fields must be non-empty before the length check; an empty value in either
                // gives "Please enter all fields.".
                if(!phone.isEmpty() && !password.isEmpty()) {

                    // Counts characters of any kind: "123" is rejected and "1234" passes.
                    if ( password.length() >= 4 ) {
                        JSONObject logged = ServerUtilities.login(this, phone, password);

                        Log.e("Test", "after return");

                        // A null reply covers both wrong details and server or connection trouble;
                        // the user sees the same toast for both.
                        if (logged != null) {   // user has registered already

                            Log.e("Test", "logged data " + logged);

                            // Each key sits in its own try, so one missing key does not skip the
                            // others. A missing guid leaves it "".
                            try {
                                guid = logged.getString("guid");
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            try {
                                name = logged.getString("name");
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            try {
                                email = logged.getString("email");
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            try {
                                // The phone number from the server replaces the typed one, and
                                // that value goes into the preferences and gua-user.txt.
                                phone = logged.getString("phone");
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }

                            // Saved under the keys Name, Email, Phone, Password, Gcm_regid and
                            // Guid. The commit() that follows writes synchronously, so the values
                            // are stored before the next screens start.
                            SharedPreferences.Editor prefEditor = UserDetails.edit();
                            prefEditor.putString("Name", name);
                            prefEditor.putString("Email", email);
                            prefEditor.putString("Phone", phone);
                            prefEditor.putString("Password", password);
                            prefEditor.putString("Gcm_regid", gcm_reg_id);
                            prefEditor.putString("Guid", guid);

                            //commits your edits
                            prefEditor.commit();

                            Log.e("Test", "guid " + guid);

                            String FILENAME = "gua-rid.txt";

                            File dir = _this.getFilesDir();
                            File file = new File(dir, FILENAME);

                            // Creates an empty gua-rid.txt on first login; the write below fills
                            // it.
                            if (!file.exists()) { //if guid file does not exist, make it

                                try {
                                    file.createNewFile();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                Log.i("Guardian App", "new file made");
                            }

                            FileOutputStream fos = null;

                            try {
                                // MODE_PRIVATE replaces any earlier content, so the file holds
                                // only the latest guid.
                                fos = _this
                                        .openFileOutput(
                                                FILENAME,
                                                _this.MODE_PRIVATE);
                                Log.i("Guardian App", "file is saved with guid in it");


                                try {
                                    fos.write(guid.getBytes()); // covert the above string to array of byte to write
                                                                // to the fos.

                                    // now close the above instance of
                                    // FileOutputStream
                                    fos.close();

                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                            } catch (FileNotFoundException e1) {
                                Log.i("Guardian App", "file not found error");
                                e1.printStackTrace();
                            }


                            /*
                              make gcm file
                             */

                            FILENAME = "gua-gcm.txt";

                            try {
                                // Reuses fos for the second file; MODE_PRIVATE again replaces
                                // earlier content with the new id.
                                fos = _this.getApplicationContext().openFileOutput(
                                        FILENAME,
                                        _this.MODE_PRIVATE);
                                Log.i("Guardian App", "file is saved with gcm in it");

                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }

                            try {
                                fos.write(gcm_reg_id.getBytes()); // covert the above string to array of byte to write
                                                                  // to the fos.
                                // now close the above instance of
                                // FileOutputStream
                                fos.close();

                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // Runs before setup_device and before StandbyActivity is started; it
                            // also starts SettingsActivity itself.
                            save_user_details();

                            // Hands the same registration id to ServerUtilities.setup_device.
                            ServerUtilities.setup_device( this,gcm_reg_id);

                            Toast.makeText(getApplicationContext(), "Logging in.", Toast.LENGTH_SHORT).show();

                            Intent myIntent = new Intent(LoginActivity.this, StandbyActivity.class);
                            startActivity(myIntent);

                        } else { //server registration or connection issues

                            loadImgView.setVisibility(View.GONE);
                            Toast.makeText(getApplicationContext(), "Login failed, check details.", Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        loadImgView.setVisibility(View.GONE);
                        Toast.makeText(getApplicationContext(), "Pass code, min 4 numbers.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    loadImgView.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), "Please enter all fields.", Toast.LENGTH_SHORT).show();
                }
            }else{

                functions.general_alert(this,"No Internet Connection",
                        "Must be connected to the internet for the app to work");

                loadImgView.setVisibility(View.GONE);

            }

        }

    }

    /**
     * Writes name, email, phone and password joined by commas to gua-user.txt, replacing earlier
     * content. With name "A", email "B", phone "555" and password "1234", the file holds
     * "A,B,555,1234". A comma inside any field shifts the fields for a reader that splits the
     * line. The method then starts SettingsActivity.
     */
    public void save_user_details() {

        final String FILENAME = "gua-user.txt";


        final String user_string = name + "," + email + "," + phone + "," + password;

        FileOutputStream fos = null;
        try {
            fos = _this.getApplicationContext().openFileOutput(
                    FILENAME,
                    _this.MODE_PRIVATE);
            Log.i("Guardian App", "file is saved with user details in it");

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        try {
            fos.write(user_string.getBytes()); // covert the above string to array of byte
            // to write to the fos.
            // now close the above instance of
            // FileOutputStream
            fos.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent myIntent = new Intent(LoginActivity.this, SettingsActivity.class);
        startActivity(myIntent);
    }
    @Override
    public void onResume() {  // After a pause OR at startup
        super.onResume();
        Log.v("1234", "act resumed ");
        // Hides the loading image left visible when a tap navigated away from this screen.
        loadImgView.setVisibility(View.INVISIBLE);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Takes the window token from the focused view, whereas Functions.hideSoftKeyboard uses the
     * decor view.
     */
    static public void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }
}
