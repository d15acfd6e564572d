/*
 * Stand-in for Google Play services' GoogleCloudMessaging (not served by any registry here; a push
 * service). It hands out a registration id; pushes reach the app as intents delivered to
 * GcmBroadcastReceiver. Only the members that the app calls.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /** The type a push carries in its "message_type" extra; a plain message has none. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }

    /** A new registration id for this device and these senders. */
    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0) {
            throw new IOException("No sender id");
        }
        return "APA91" + UUID.randomUUID().toString().replace("-", "");
    }
}
