package com.au.cyvedex.guardian;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.au.cyvedex.guardian.billing.PaidInventory;
import com.google.android.gms.maps.model.Marker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import dataserver.DataServer;

/** Test helper: the data server stand-in in this JVM, users made on it, and the host's steps. */
final class Host {

    private static DataServer server;
    private static int users;

    /** Starts the stand-in once and points SERVER_URL at it, before CommonUtilities is loaded. */
    static synchronized void startServer() throws IOException {
        if (server == null) {
            server = new DataServer(0);
            System.setProperty("guardian.server.url", "http://127.0.0.1:" + server.port() + "/php/dataServer.php");
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A user made on the server; this device is then logged in as that user. Returns the phone. */
    static String newUser(String name) {
        String phone = "0400" + (100000 + ++users);
        ServerUtilities.register(app(), "reg-" + phone, name, phone, name + "@mail.example", "pass1");
        return phone;
    }

    /** A user who bought the upgrade through StandbyActivity's purchase check. */
    static String paidUser(String name) throws Exception {
        String phone = newUser(name);
        PaidInventory.paid = true;
        try {
            standby(null);
        } finally {
            PaidInventory.paid = false;
        }
        assertEquals("Account upgraded", toast());
        nextStarted();
        return phone;
    }

    /** Logs this device in as the user with this phone, as LoginActivity does. */
    static void logIn(String phone) throws Exception {
        write("gua-rid.txt", ServerUtilities.login(app(), phone, "pass1").getString("guid"));
    }

    /** A screen with a loading thread as the host starts it, after that thread has handed over. */
    static <T extends Activity> ActivityController<T> loaded(Class<T> screen, Intent intent) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        ReflectionHelpers.<Thread>getField(controller.get(), "myThread").join();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    static StandbyActivity standby(Intent intent) throws Exception {
        return loaded(StandbyActivity.class, intent).get();
    }

    static SenderSafetynetActivity sender(Intent intent) throws Exception {
        return loaded(SenderSafetynetActivity.class, intent).get();
    }

    /** The row at this index of a list on a screen. */
    static View row(View screen, int list, int index) {
        return ((ViewGroup) screen.findViewById(list)).getChildAt(index);
    }

    /** The device's position as its GPS provider reports it. */
    static void position(double latitude, double longitude) {
        LocationManager manager = (LocationManager) app().getSystemService(Activity.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);
    }

    /** The markers that the activity's map holds. */
    static List<Marker> markers(Activity activity) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mMap"), "markers");
    }

    /** The owner asks the member to join the owner's safety net; the request stays pending. */
    static void request(String owner, String member) throws Exception {
        logIn(owner);
        assertEquals(1, ServerUtilities.link_accounts(app(), "reg-" + owner, member));
    }

    /** A confirmed safety net: the owner asked each member, and each member accepted. */
    static void net(String owner, String... members) throws Exception {
        for (String member : members) {
            request(owner, member);
            logIn(member);
            assertEquals(1, ServerUtilities.confirm_link(app(), owner));
        }
    }

    /** The device id the data server holds for the user with this phone. */
    static String device(String phone) {
        for (Object user : (List<?>) ReflectionHelpers.getField(server, "users")) {
            if (phone.equals(ReflectionHelpers.getField(user, "phone"))) {
                return ReflectionHelpers.getField(user, "device");
            }
        }
        return null;
    }

    static void write(String file, String text) throws IOException {
        FileOutputStream out = app().openFileOutput(file, Activity.MODE_PRIVATE);
        out.write(text.getBytes());
        out.close();
    }

    /** The first line of one of the app's files. */
    static String read(String file) throws IOException {
        return new BufferedReader(new InputStreamReader(app().openFileInput(file))).readLine();
    }

    static boolean exists(String file) {
        return new File(app().getFilesDir(), file).exists();
    }

    static Intent nextStarted() {
        ShadowLooper.idleMainLooper();
        return shadowOf(app()).getNextStartedActivity();
    }

    static String nextScreen() {
        Intent next = nextStarted();
        return next == null ? null : next.getComponent().getClassName();
    }

    static String toast() {
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Types into the latest AlertDialog's own view and presses one of its buttons. */
    static void answer(String input, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (input != null) {
            ((EditText) shadowOf(dialog).getView()).setText(input);
        }
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }
}
