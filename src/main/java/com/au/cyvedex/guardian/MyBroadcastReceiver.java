/*
 * On each broadcast, reads the "message" extra and opens AlertActivity with that string under the
 * same key.
 */
package com.au.cyvedex.guardian;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class MyBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("Test", "receiving broadcast  ");
        Bundle extras = intent.getExtras();
        Log.i("1234", "bundle extras is = " + extras);
        String message = extras.getString("message");
        Log.i("1234", "MESSAGE IS  = " + message);

        Intent myIntent = new Intent(context, AlertActivity.class);
		// A receiver's Context is not an activity, so starting an activity from it needs
		// FLAG_ACTIVITY_NEW_TASK.
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Bundle b = new Bundle();
		b.putString("message", message);
		myIntent.putExtras(b);
		context.startActivity(myIntent);
    }
}
