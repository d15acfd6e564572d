/*
 * Drives StandbyActivity and a few related screens under Robolectric. Each test builds server and
 * file state through the inherited Host helpers: users, nets, requests, gua-gcm.txt, gua-pin.txt
 * and gua-alert.txt. It then opens a screen and checks its views, toasts, dialogs, files, server
 * answers and the next started activity. Timed behaviour is reached by advancing the main looper:
 * hold presses on the alert button's centre for a given time, and idleMainLooper lets repeated
 * checks and location updates run. Which user is logged in when a server call is made or a screen
 * opens matters, so tests call logIn before each change of role.
 */
package com.au.cyvedex.guardian;

import static com.au.cyvedex.guardian.Host.*;
import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

/** StandbyActivity for unpaid and paid users, and the restart of every screen. */
public class StandbyTest extends HostTest {

    /**
     * Gives the titles in the order markers(activity) yields them, duplicates kept; callers sort
     * them where that order is not fixed.
     */
    private static List<String> titles(Activity activity) {
        List<String> titles = new ArrayList<String>();
        for (Marker marker : markers(activity)) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    @Test
    public void unpaidStandbyUpdatesTheRegistrationId() throws Exception {
        String phone = newUser("Ann");
        // The file holds an older id than the one stored here, so the test can see standby replace
        // it both in the file and in the server's device record for Ann's phone.
        CommonUtilities.storeRegistrationId(app(), "reg-new");
        write("gua-gcm.txt", "reg-old");
        StandbyActivity standby = standby(null);
        assertEquals("Standby", text(standby.getWindow().getDecorView(), R.id.standby_text));
        assertEquals(View.GONE, standby.findViewById(R.id.B_alert).getVisibility());
        assertEquals("reg-new", read("gua-gcm.txt"));
        assertEquals("reg-new", device(phone));
        // Nothing else is started: the unpaid user stays on standby with the alert button hidden.
        assertNull(nextStarted());
    }

    @Test
    public void standbyWithoutARegistrationIdOpensMain() throws Exception {
        // Only the file has an id here; with none stored through CommonUtilities, standby is
        // expected to hand over to MainActivity.
        newUser("Ann");
        write("gua-gcm.txt", "reg-old");
        standby(null);
        assertEquals(MainActivity.class.getName(), nextScreen());
    }

    @Test
    public void standbyShowsPendingRequestsWithAButtonToThem() throws Exception {
        String owner = newUser("Olga");
        String me = newUser("Ann");
        // Olga's request to Ann is pending, and logIn(me) makes Ann the current user before
        // standby opens.
        request(owner, me);
        logIn(me);
        StandbyActivity standby = standby(null);
        assertTrue(ShadowToast.showedToast("New Safety Net Member Request Pending."));
        click(standby, R.id.B_senders);
        Intent senders = nextStarted();
        assertEquals(SenderSafetynetActivity.class.getName(), senders.getComponent().getClassName());
        // The extra is checked only for the sender's name.
        assertTrue(senders.getStringExtra("sender_obj").contains("Olga"));
    }

    @Test
    public void standbyShowsTheAlertOfSomeoneWhoseNetHoldsThisUser() throws Exception {
        // Rae is paid and raises the alert; Max is only a member of her net, yet his standby is
        // expected to show her alert.
        String raiser = paidUser("Rae");
        String me = newUser("Max");
        net(raiser, me);
        logIn(raiser);
        // The alert and the location are sent while Rae is logged in, so the map marker below
        // carries her name.
        ServerUtilities.push_alert(app());
        ServerUtilities.send_location(app(), 1.5, "", 2.5, "", "now", "0");
        logIn(me);
        StandbyActivity standby = standby(null);
        assertTrue(text(standby.getWindow().getDecorView(), R.id.sub_heading).contains("Rae still needs your help!"));
        assertEquals(View.VISIBLE, standby.findViewById(R.id.drawer).getVisibility());
        // Exactly one marker is expected, and it is Rae's.
        assertEquals(List.of("Rae is in trouble"), titles(standby));
    }

    @Test
    public void swipeOrSettingsButtonOpensSettings() throws Exception {
        newUser("Ann");
        StandbyActivity standby = standby(null);
        View screen = standby.findViewById(R.id.standby);
        // Down at x=50 and up at x=200 on the same row is a 150-pixel rightward drag across the
        // standby view, which should open settings just as the button does.
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 300, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 200, 300, 0));
        assertEquals(SettingsActivity.class.getName(), nextScreen());
        click(standby, R.id.B_settings);
        assertEquals(SettingsActivity.class.getName(), nextScreen());
    }

    @Test
    public void swipeNeedsMoreThan100PixelsLeftToRight() {
        Activity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ActivitySwipeDetector detector = new ActivitySwipeDetector(activity);
        // Each row is {down x, up x, down y, up y}. Row 0 moves exactly 100 pixels right, which is
        // not more than 100, so nothing happens. Row 1 moves 150 left: it is consumed but opens
        // nothing. Row 2 moves 10 right and 300 down, so nothing happens. Row 3 moves 101 right:
        // it is consumed and opens settings.
        float[][] moves = { { 50, 150, 300, 300 }, { 200, 50, 300, 300 }, { 50, 60, 100, 400 }, { 50, 151, 300, 300 } };
        boolean[] consumed = new boolean[moves.length];
        for (int i = 0; i < moves.length; i++) {
            // The view argument is null, so the detector has to work from the events alone.
            detector.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, moves[i][0], moves[i][2], 0));
            consumed[i] = detector.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, moves[i][1], moves[i][3], 0));
            // nextScreen is checked after every row, so each move's effect is seen on its own.
            assertEquals(i == 3 ? SettingsActivity.class.getName() : null, nextScreen());
        }
        assertArrayEquals(new boolean[] { false, true, false, true }, consumed);
    }

    @Test
    public void standbyExtrasAskThePinUntilRightOrShowThePushMessage() throws Exception {
        newUser("Ann");
        // Sets a PIN of 1234, with the other two fields set for this case; stopPinGuardsTheCancel
        // uses a different pair.
        write("gua-pin.txt", "1234,1,0");
        standby(new Intent(app(), StandbyActivity.class).putExtra("check_pin", true));
        assertEquals("Enter PIN", shadowTitle());
        // A wrong PIN only toasts. The right one restarts standby with an intent that no longer
        // carries check_pin.
        answer("0000", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Your PIN is incorrect", toast());
        answer("1234", AlertDialog.BUTTON_POSITIVE);
        Intent again = nextStarted();
        assertFalse(again.hasExtra("check_pin"));
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        // Opening with that intent must not ask again, so the latest alert dialog is still the one
        // answered above.
        standby(again);
        assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
        // A push message opens a "Request" dialog with the pushed text and holds a wake lock while
        // the screen lives.
        ActivityController<StandbyActivity> pushed = loaded(StandbyActivity.class, new Intent(app(), StandbyActivity.class)
                .putExtra("push_message", true).putExtra("push_message_text", "Bob accepted your request"));
        assertEquals("Request", shadowTitle());
        assertEquals("Bob accepted your request",
                org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Pausing, stopping and destroying the screen should release that wake lock.
        pushed.pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void destroyedStandbyStopsItsRepeatedCheck() throws Exception {
        newUser("Ann");
        // Destroying standby must cancel its repeating check. After a minute of looper time,
        // getNextScheduledTaskTime gives Duration.ZERO, which Robolectric returns when no task is
        // queued.
        loaded(StandbyActivity.class, null).pause().stop().destroy();
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    /**
     * Returns the title of the most recently shown alert dialog.
     */
    private static String shadowTitle() {
        return org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void sentTimesCarryTheCalendarMonth() {
        java.time.LocalDate today = java.time.LocalDate.now();
        // Month and day are plain numbers, so month 3 gives "3", not "03". The trailing space
        // keeps day 1 ("-1 ") from matching days 10 to 19 ("-12...").
        String date = today.getYear() + "-" + today.getMonthValue() + "-" + today.getDayOfMonth() + " ";
        // Both screens build their timestamps the same way, checked here on instances made without
        // any lifecycle.
        assertTrue(new StandbyActivity().make_time().startsWith(date));
        assertTrue(new AlertActivity().make_time().startsWith(date));
    }

    @Test
    public void everyScreenRestartsThroughStandbyWithCheckPin() {
        // Each screen is built, stopped and restarted. On restart, every one should send the user
        // back to StandbyActivity with check_pin set.
        Class<?>[] screens = { AboutActivity.class, HelpActivity.class, ChangeAccountPasswordActivity.class,
                MyDetailsActivity.class, SettingsActivity.class, SetupPinActivity.class, ReceiverSafetynetActivity.class,
                SenderSafetynetActivity.class, CameraActivity.class };
        for (Class<?> screen : screens) {
            Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().stop().restart();
            Intent next = nextStarted();
            // The screen's simple name is the failure message, so a failure names the screen that
            // broke the rule.
            assertEquals(screen.getSimpleName(), StandbyActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(next.getBooleanExtra("check_pin", false));
        }
    }

    /** Holds a finger for this long where the alert button is and lifts it, as the screen hands the touches on. */
    private static void hold(StandbyActivity standby, long millis) {
        // Finds the alert button's centre in window coordinates. Width and height are halved in
        // int arithmetic, so a 101-pixel width gives 50.
        View alert = standby.findViewById(R.id.B_alert);
        int[] at = new int[2];
        alert.getLocationInWindow(at);
        float x = at[0] + alert.getWidth() / 2, y = at[1] + alert.getHeight() / 2;
        // Touches go to the decor view, so the screen dispatches them to whatever lies under that
        // point.
        View screen = standby.getWindow().getDecorView();
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the looper by the hold time lets delayed long-press work fire before the
        // finger lifts.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        screen.dispatchTouchEvent(MotionEvent.obtain(0, millis, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void paidUserRaisesAnAlertByHoldingTheButton() throws Exception {
        // Pat is paid and has Gil in her net. Her location is sent and a device position is set,
        // so both can appear as markers.
        String me = paidUser("Pat");
        String guardian = newUser("Gil");
        net(me, guardian);
        ServerUtilities.send_location(app(), 1.5, "", 2.5, "", "now", "0");
        logIn(me);
        position(-33.8, 151.2);
        StandbyActivity standby = standby(null);
        assertEquals(View.VISIBLE, standby.findViewById(R.id.B_alert).getVisibility());
        // Both 1100 ms here and 1000 ms below count as a hold; shortPressRaisesNoAlert shows that
        // 400 ms does not.
        hold(standby, 1100);
        assertEquals("Alert Active", text(standby.getWindow().getDecorView(), R.id.standby_text));
        // The file reads "1," followed by the duress id, so dropping the first two characters
        // leaves the id, and the next line checks the prefix.
        String duress = read("gua-alert.txt").substring(2);
        assertEquals("1," + duress, read("gua-alert.txt"));
        assertEquals(View.VISIBLE, standby.findViewById(R.id.B_alert_cancel).getVisibility());
        assertEquals(View.VISIBLE, standby.findViewById(R.id.drawer).getVisibility());

        // Twelve seconds of looper time let the repeated location work run. Two locations, the
        // guardian's and the user's, should then be on the server and on the map.
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
        assertEquals(2, ServerUtilities.association_locations(app(), duress).length());
        // The titles are sorted because the marker order is not fixed.
        assertEquals(List.of("Guardian - Gil", "You"), titles(standby).stream().sorted().toList());

        // A second hold at the same spot cancels the alert: the file resets to "0,0" and the
        // guardian sees no active alert.
        hold(standby, 1000);
        assertEquals("0,0", read("gua-alert.txt"));
        logIn(guardian);
        assertNull(ServerUtilities.check_active_alerts(app()));
    }

    @Test
    public void shortPressRaisesNoAlert() throws Exception {
        String guardian = guardedUser();
        StandbyActivity standby = standby(null);
        // Runs one round with a single 400 ms tap, then one with two taps; two seconds pass after
        // each round.
        for (int taps = 1; taps <= 2; taps++) {
            for (int tap = 0; tap < taps; tap++) {
                hold(standby, 400);
            }
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            // The only toast expected is the upgrade notice, and no alert file is written.
            assertEquals("Account upgraded", toast());
            assertFalse(exists("gua-alert.txt"));
        }
        logIn(guardian);
        // Gil, the guardian, must see no active alert.
        assertNull(ServerUtilities.check_active_alerts(app()));
    }

    /** Logs in a paid user whose net holds a guardian; returns the guardian. */
    private static String guardedUser() throws Exception {
        // Pat is logged in last, so calls made after this act as her until logIn switches user.
        String me = paidUser("Pat");
        String guardian = newUser("Gil");
        net(me, guardian);
        logIn(me);
        return guardian;
    }

    /** A paid user whose net holds a guardian, with an alert that gua-alert.txt saved; returns the guardian. */
    private static String savedAlert() throws Exception {
        String guardian = guardedUser();
        // Writes the same "1,<id>" form that a held button leaves, with the id taken from a real
        // alert pushed as Pat.
        write("gua-alert.txt", "1," + ServerUtilities.push_alert(app()));
        return guardian;
    }

    @Test
    public void restartRestoresTheAlertAndLongPressOnCancelClosesIt() throws Exception {
        String guardian = savedAlert();
        // Standby restores the saved alert when it opens. Holding the button then cancels it,
        // resets the file to "0,0" and restarts standby.
        StandbyActivity standby = standby(null);
        assertTrue(text(standby.getWindow().getDecorView(), R.id.sub_heading).startsWith("'Alarm active'"));
        hold(standby, 1000);
        assertEquals("0,0", read("gua-alert.txt"));
        assertEquals(StandbyActivity.class.getName(), nextScreen());
        logIn(guardian);
        assertNull(ServerUtilities.check_active_alerts(app()));
    }

    @Test
    public void offlineAlertShowsOneConnectionDialog() throws Exception {
        savedAlert();
        standby(null);
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the active network takes the app offline while the alert's repeated checks run
        // for 13 seconds.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ShadowLooper.idleMainLooper(13, TimeUnit.SECONDS);
        int shown = 0;
        // Counts the showing dialogs with this title; more than one would mean each check stacked
        // a new dialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            shown += dialog.isShowing() && "Internet Connection".equals(shadowOf(dialog).getTitle()) ? 1 : 0;
        }
        assertEquals(1, shown);
    }

    @Test
    public void stopPinGuardsTheCancel() throws Exception {
        String guardian = savedAlert();
        // With these fields, cancelling the alert asks for the PIN.
        write("gua-pin.txt", "1234,0,1");
        StandbyActivity standby = standby(null);
        hold(standby, 1000);
        // A wrong PIN toasts and leaves the alert active, with its file still starting with "1".
        answer("9999", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Your PIN is incorrect", toast());
        assertEquals("1", read("gua-alert.txt").substring(0, 1));
        // The right PIN cancels the alert on the server as well as in the file.
        answer("1234", AlertDialog.BUTTON_POSITIVE);
        assertEquals("0,0", read("gua-alert.txt"));
        logIn(guardian);
        assertNull(ServerUtilities.check_active_alerts(app()));
    }
}
