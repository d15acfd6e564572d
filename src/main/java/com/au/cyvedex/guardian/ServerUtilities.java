package com.au.cyvedex.guardian;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Calls to the data server at CommonUtilities.SERVER_URL. Each call posts its form fields and one
 * action name, as the user whose guid is in gua-rid.txt, and blocks until it has read the JSON
 * answer. When the server can't be reached or says no, a call gives null, false or 0.
 */
public final class ServerUtilities {

    /** The guid of the user of the latest call that had a Context; close_alert acts for that user. */
    private static String guid = "";

    public static int register(Context context, String regId, String name, String phone, String email, String password) {
        Object answer = post(context, "register", "regId", regId, "name", name, "phone", phone, "email", email,
                "password", password);
        if (!(answer instanceof String)) {
            return 0;
        }
        try {
            FileOutputStream fos = context.getApplicationContext().openFileOutput("gua-rid.txt", Context.MODE_PRIVATE);
            fos.write(((String) answer).getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        guid = (String) answer;
        return 1;
    }

    public static JSONObject login(Context context, String phone, String password) {
        Object answer = post(context, "login", "phone", phone, "password", password);
        return answer instanceof JSONObject ? (JSONObject) answer : null;
    }

    public static void setup_device(Context context, String regId) {
        post(context, "setup_device", "regId", regId);
    }

    public static boolean change_pass(Context context, String old_pass, String new_pass) {
        return Boolean.TRUE.equals(post(context, "change_pass", "old_pass", old_pass, "new_pass", new_pass));
    }

    /** 1 saved, 2 the phone number is another user's. */
    public static int update_user(Context context, String name, String phone, String email) {
        return number(post(context, "update_user", "name", name, "phone", phone, "email", email));
    }

    public static boolean check_paid(Context context) {
        return Boolean.TRUE.equals(post(context, "check_paid"));
    }

    public static boolean flag_paid(Context context) {
        return Boolean.TRUE.equals(post(context, "flag_paid"));
    }

    public static boolean save_avatar(Context context, String avatar) {
        return Boolean.TRUE.equals(post(context, "save_avatar", "avatar", avatar));
    }

    /** 2 already linked, 1 request made, 0 no such user. */
    public static int link_accounts(Context context, String regId, String phone) {
        return number(post(context, "link_accounts", "regId", regId, "phone", phone));
    }

    /** The members of the safety net of the user with this guid, or null when there are none. */
    public static JSONArray associations(Context context, String owner_guid) {
        return array(post(context, "associations", "owner_guid", owner_guid));
    }

    /** The users whose safety net holds this user, or null when there are none. */
    public static JSONArray sender_associations(Context context) {
        return array(post(context, "sender_associations"));
    }

    public static int confirm_link(Context context, String phone) {
        return number(post(context, "confirm_link", "phone", phone));
    }

    public static int reject_pending_link(Context context, String phone) {
        return number(post(context, "reject_pending_link", "phone", phone));
    }

    public static int deactivate_pending_link(Context context, String phone) {
        return number(post(context, "deactivate_pending_link", "phone", phone));
    }

    /** side "1" leaves the net of the user with this phone, "0" removes that user from one's own net. */
    public static int deactivate_link(Context context, String phone, String side) {
        return number(post(context, "deactivate_link", "phone", phone, "side", side));
    }

    /** The new alert's duress id, or null. */
    public static String push_alert(Context context) {
        Object answer = post(context, "push_alert");
        return answer instanceof String ? (String) answer : null;
    }

    public static void close_alert() {
        post(null, "close_alert");
    }

    /** JSON array text of the active alerts of the users whose net holds this user, or null. */
    public static String check_active_alerts(Context context) {
        JSONArray alerts = array(post(context, "check_active_alerts"));
        return alerts == null ? null : alerts.toString();
    }

    public static JSONArray association_locations(Context context, String duress_id) {
        return array(post(context, "association_locations", "duress_id", duress_id));
    }

    public static boolean send_location(Context context, double latitude, String lat_direction, double longitude,
            String lon_direction, String time, String gps_sats) {
        return Boolean.TRUE.equals(post(context, "send_location", "latitude", String.valueOf(latitude),
                "lat_direction", lat_direction, "longitude", String.valueOf(longitude), "lon_direction", lon_direction,
                "time", time, "gps_sats", gps_sats));
    }

    private static int number(Object answer) {
        return answer instanceof Number ? ((Number) answer).intValue() : 0;
    }

    private static JSONArray array(Object answer) {
        return answer instanceof JSONArray ? (JSONArray) answer : null;
    }

    /** Posts the action and its name/value fields; the answer is the parsed JSON value, or null. */
    private static Object post(Context context, String action, String... fields) {
        if (context != null) {
            guid = read_guid(context);
        }
        try {
            StringBuilder form = new StringBuilder("action=" + action + "&guid=" + URLEncoder.encode(guid, "UTF-8"));
            for (int i = 0; i < fields.length; i += 2) {
                form.append('&').append(fields[i]).append('=').append(URLEncoder.encode(String.valueOf(fields[i + 1]), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(CommonUtilities.SERVER_URL).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            Object answer = new JSONTokener(body.toString("UTF-8")).nextValue();
            return answer == JSONObject.NULL ? null : answer;
        } catch (Exception e) {
            Log.e(CommonUtilities.TAG, action + " failed: " + e);
            return null;
        }
    }

    private static String read_guid(Context context) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput("gua-rid.txt")));
            String line = reader.readLine();
            reader.close();
            return line == null ? "" : line;
        } catch (Exception e) {
            return "";
        }
    }
}
