/*
 * Checks what each kind of GCM push leads to. push builds the intent as GCM delivers it and sends
 * it through the app's receiver. It then asserts that the receiver handed the intent to
 * GCMIntentService, builds that service and calls onHandleIntent directly on the test thread. The
 * tests then read what the service left: a started activity, or a notification whose tap intent
 * notificationOpens recovers.
 */
package com.au.cyvedex.guardian.gcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.au.cyvedex.guardian.AlertActivity;
import com.au.cyvedex.guardian.SenderSafetynetActivity;
import com.au.cyvedex.guardian.StandbyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Pushes delivered to GcmBroadcastReceiver and handled by GCMIntentService. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Delivers the push as GCM does and runs the service the receiver hands it to. */
    private void push(String... extras) {
        // Extras come as alternating names and values; an odd count throws
        // ArrayIndexOutOfBoundsException when the last name has no value.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        for (int i = 0; i < extras.length; i += 2) {
            push.putExtra(extras[i], extras[i + 1]);
        }
        app.sendOrderedBroadcast(push, null);
        // Running the looper lets the receiver run. In Robolectric, the service it starts is only
        // recorded, not run.
        ShadowLooper.idleMainLooper();
        Intent handed = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), handed.getComponent().getClassName());
        // The test therefore creates the service itself and calls onHandleIntent synchronously, so
        // its effects are visible at once.
        Robolectric.buildService(GCMIntentService.class, handed).create().get().onHandleIntent(handed);
    }

    private Intent notificationOpens() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is found by the service's NOTIFICATION_ID. Its PendingIntent's saved
        // intent is the screen a tap would open.
        Notification notification = shadowOf(manager).getNotification(GCMIntentService.NOTIFICATION_ID);
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void duressPushOpensTheAlertScreen() {
        // A duress push starts AlertActivity directly and passes guid on as users_guid.
        push("duress_id", "d-1", "name", "Rae", "ph_number", "0400100001", "guid", "g-1");
        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(AlertActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals("d-1", alert.getStringExtra("duress_id"));
        assertEquals("Rae", alert.getStringExtra("name"));
        assertEquals("0400100001", alert.getStringExtra("ph_number"));
        assertEquals("g-1", alert.getStringExtra("users_guid"));
    }

    @Test
    public void associationRequestNotifiesAndOpensTheSenderScreen() {
        push("association_request", "1", "from", "Olga");
        Intent open = notificationOpens();
        assertEquals(SenderSafetynetActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("new_request", false));
        // The request only notifies; no screen opens until the notification is tapped.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void confirmedRequestNotifiesAndOpensStandbyWithTheText() {
        push("association_request_confirm", "1", "text", "Mia joined your Safety Net");
        Intent open = notificationOpens();
        assertEquals(StandbyActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("push_message", false));
        assertEquals("Mia joined your Safety Net", open.getStringExtra("push_message_text"));
    }

    @Test
    public void sendErrorPushShowsNothing() {
        // GoogleCloudMessaging here reads the type from the message_type extra. A send_error push
        // is expected to post no notification and start nothing.
        push("message_type", "send_error", "duress_id", "d-1");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
