/*
 * Tests the alert screen a guardian sees when someone in their safety net raises a duress alert.
 * Before each test a paid user joins a new user into their net, raises an alert with one location,
 * and the new user is logged in; each test then opens AlertActivity with the extras a push
 * carries. Tests that leave the screen open interrupt its alertThread at the end.
 */
package com.au.cyvedex.guardian;

import static com.au.cyvedex.guardian.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Vibrator;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

/** The alert screen opened by a duress push, and the display-message broadcast. */
public class AlertTest extends HostTest {

    /**
     * Phone numbers of the user raising the alert and of the guardian; duress is the id push_alert
     * returned.
     */
    private String raiser;
    private String guardian;
    private String duress;

    @Before
    public void raiseAnAlert() throws Exception {
        // Gives the alarm sound a 1500 ms length so the shadow media player can prepare and play
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app().getPackageName() + "/"
                + R.raw.alert2), new ShadowMediaPlayer.MediaInfo(1500, 0));
        raiser = paidUser("Rae");
        guardian = newUser("Gil");
        net(raiser, guardian);
        logIn(raiser);
        duress = ServerUtilities.push_alert(app());
        ServerUtilities.send_location(app(), -33.8, "", 151.2, "", "now", "0");
        // The guardian is logged in last, so the screen's server calls run as the guardian.
        logIn(guardian);
    }

    private AlertActivity alert() {
        Intent push = new Intent(app(), AlertActivity.class).putExtra("name", "Rae").putExtra("ph_number", raiser)
                .putExtra("duress_id", duress).putExtra("users_guid", "guid-of-rae");
        return Robolectric.buildActivity(AlertActivity.class, push).setup().get();
    }

    @Test
    public void activeAlertSoundsShowsTheRaiserAndTracksEveryone() throws Exception {
        position(-33.9, 151.1);
        AlertActivity alert = alert();
        assertEquals("Alert from\n Rae", text(alert.getWindow().getDecorView(), R.id.name));
        Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
        // Vibration starts off the main thread, so the test polls every 20 ms for up to about one
        // second (50 tries).
        for (int i = 0; i < 50 && !shadowOf(vibrator).isVibrating(); i++) {
            Thread.sleep(20);
        }
        assertTrue(shadowOf(vibrator).isVibrating());
        // The alert has two locations on the server, which become one marker for the raiser and
        // one for the guardian.
        assertEquals(2, ServerUtilities.association_locations(app(), duress).length());
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        java.util.List<Marker> markers = markers(alert);
        assertEquals(2, markers.size());
        assertEquals("Rae needs help", markers.get(0).getTitle());
        assertEquals("Guardian -Gil", markers.get(1).getTitle());

        // Tapping the raiser's marker opens a dialog whose positive button dials the raiser.
        GoogleMap.OnMarkerClickListener tap = ReflectionHelpers.getField(ReflectionHelpers.getField(alert, "mMap"),
                "markerClickListener");
        assertTrue(tap.onMarkerClick(markers.get(0)));
        assertEquals("Rae needs help", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        answer(null, AlertDialog.BUTTON_POSITIVE);
        assertEquals("tel:" + raiser, nextStarted().getDataString());
        alert.alertThread.interrupt();
    }

    @Test
    public void buttonsStopTheAlarmCallAndGoToStandby() {
        AlertActivity alert = alert();
        click(alert, R.id.B_stop);
        assertEquals(View.GONE, alert.findViewById(R.id.B_stop).getVisibility());
        click(alert, R.id.B_call);
        // Without the telephony feature the call button only shows a toast; once it is set, the
        // button starts ACTION_CALL.
        assertEquals("You cannot make calls on this device.", toast());
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        click(alert, R.id.B_call);
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + raiser, call.getDataString());
        click(alert, R.id.B_standby);
        assertEquals(StandbyActivity.class.getName(), nextScreen());
        assertTrue(alert.isFinishing());
        alert.alertThread.interrupt();
    }

    @Test
    public void alertGoneOpensStandby() throws Exception {
        AlertActivity alert = alert();
        assertNull(nextStarted());
        logIn(raiser);
        // close_alert acts for the user of the latest call that had a Context, so this check_paid
        // call as the raiser makes close_alert close the raiser's alert.
        assertTrue(ServerUtilities.check_paid(app()));
        ServerUtilities.close_alert();
        logIn(guardian);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(StandbyActivity.class.getName(), nextScreen());
        alert.alertThread.interrupt();
        // Opening the screen for an alert that is already closed goes straight to standby.
        alert();
        assertEquals(StandbyActivity.class.getName(), nextScreen());
    }

    @Test
    public void displayMessageOpensTheAlertScreenWithTheMessage() {
        CommonUtilities.displayMessage(app(), "Rae needs help");
        Intent next = nextStarted();
        assertEquals(AlertActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Rae needs help", next.getStringExtra("message"));
    }
}
