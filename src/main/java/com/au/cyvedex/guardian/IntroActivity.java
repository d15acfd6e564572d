/*
 * First screen: it hides the start button and shows a disclaimer dialog that the back key cannot
 * dismiss. Agreeing reveals the start button, which leads to Intro2Activity. Declining swaps the
 * disclaimer for a notice whose only button closes this activity. The notice reuses the disclaimer
 * layout, relabelling the yes button and hiding the no button.
 */
package com.au.cyvedex.guardian;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class IntroActivity extends Activity {


    /**
     * Kept so the inner click listeners can build dialog2 on this activity.
     */
    IntroActivity _this;
    Button start_btn;
    private Functions functions = new Functions();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        _this = this;

        if (Build.VERSION.SDK_INT > 9) {
            // Permits every operation on this thread, disk and network included, so StrictMode
            // raises no penalty for them.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }


        setContentView(R.layout.intro);

        start_btn = (Button) findViewById(R.id.B_start);

        // Hidden until the user accepts the disclaimer; GONE also removes its space from the
        // layout.
        start_btn.setVisibility(View.GONE);

        // Both dialogs use the cust_dialog style and the maindialog layout.
        final Dialog dialog1 = new Dialog(this, R.style.cust_dialog);

        dialog1.setContentView(R.layout.maindialog);
        dialog1.setTitle("Disclaimers:");
        dialog1.setCancelable(false);

        TextView text = (TextView) dialog1.findViewById(R.id.TextView01);

        String warning = "<font color='#EE0000'>Warning</font>";
        String first = "This app requires you to have an active connection to the Internet (via cellular or WiFi). <br /><br />";
        String second = "If you feel your life is in imminent danger, you should always contact your local law enforcement or emergency response authorities first.<br /><br />";
        String third = "When you activate your alarm, please note that it will send an alert and your position to other people in your Safety Net only. It will NOT contact your local law enforcement or emergency response authorities.<br /><br />";
        String fourth = "Guardian Safety Net accepts no responsibility as to the accuracy or serviceability of this app. The use of this app is at your own risk and at your own discretion.<br /><br />" +
                "It is a condition of use of the Guardian Safety Net app and related services that you agree to the above.";
        // Html.fromHtml turns the <br /> tags into line breaks and colours the warning. The
        // concatenation order puts the red "Warning" at the start of the second paragraph, so the
        // text reads "...WiFi)." then a gap, then "Warning If you feel...".
        text.setText(Html.fromHtml( first + warning +" "+ second + third + fourth ));


        Button btn_yes = (Button) dialog1.findViewById(R.id.yes);

        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                start_btn.setVisibility(View.VISIBLE);

                dialog1.cancel();
            }
        });

        Button btn_no = (Button) dialog1.findViewById(R.id.no);
        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final Dialog dialog2 = new Dialog(_this, R.style.cust_dialog);

                dialog2.setContentView(R.layout.maindialog);
                dialog2.setTitle("Notice:");
                dialog2.setCancelable(false);

                TextView text1 = (TextView) dialog2.findViewById(R.id.TextView01);

                text1.setText("Sorry - you can not use this app without agreeing to the statement.");


                Button btn_ok = (Button) dialog2.findViewById(R.id.yes);
                // The yes button is reused as Close; hiding the no button leaves it as the only
                // way out.
                btn_ok.setText("Close");
                Button btn_no2 = (Button) dialog2.findViewById(R.id.no);

                btn_no2.setVisibility(View.GONE);

                btn_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog2.cancel();
                        // Closes dialog2 and then ends IntroActivity, so declining never reaches
                        // the start button.
                        finish();

                    }
                });

                dialog2.show();

                // dialog1 is cancelled only after dialog2 is shown, so a dialog stays on screen
                // throughout.
                dialog1.cancel();
            }
        });

        dialog1.show();


    }

    void show_dialog2() {



    }


    @Override
    public void onResume() {  // After a pause OR at startup
        super.onResume();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public void MenuButtonOnClick(View v) {
        // Only B_start acts. That button is visible only after acceptance, so this path requires
        // agreeing.
        if (v.getId() == R.id.B_start) {
            Log.e("Test", "start clicked");
            Intent myIntent = new Intent(IntroActivity.this, Intro2Activity.class);
            startActivity(myIntent);
        }

    }


}
