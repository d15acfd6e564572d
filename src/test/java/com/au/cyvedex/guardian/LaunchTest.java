/*
 * Tests SplashActivity, the first-run path through StandbyActivity and the intro screens,
 * MainActivity, and the About, Help, GoToSettings and Request screens, each built under
 * Robolectric against the local data server. A test first sets the app files or the shadowed
 * network, then builds a screen and acts on its views or dialogs. It then checks the latest toast,
 * the next started intent or the app files. Each nextScreen or nextStarted call takes one started
 * intent off the queue, so screens opened from one activity are checked in the order they started.
 */
package com.au.cyvedex.guardian;

import static com.au.cyvedex.guardian.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Launch, first run, MainActivity and the plain screens. */
public class LaunchTest extends HostTest {

    @Test
    public void splashShowsLoadingThenOpensStandby() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("Loading...please wait.", ShadowToast.getTextOfLatestToast());
        // splashTread starts the next screen, so it is joined before nextScreen reads the started
        // intents; without the join the intent may not exist yet.
        splash.splashTread.join();
        assertEquals(StandbyActivity.class.getName(), nextScreen());
    }

    @Test
    public void anEmptyPinFileMeansNoPin() throws Exception {
        newUser("Ann");
        // newUser leaves the device logged in, and an empty PIN file must then act as no PIN. The
        // splash asks nothing, Standby shows its plain text and SetupPinActivity hides its change
        // button.
        write("gua-pin.txt", "");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.splashTread.join();
        assertEquals(StandbyActivity.class.getName(), nextScreen());
        assertEquals("Standby", text(standby(null).getWindow().getDecorView(), R.id.standby_text));
        SetupPinActivity setup = Robolectric.buildActivity(SetupPinActivity.class).setup().get();
        assertEquals(View.GONE, setup.findViewById(R.id.B_change).getVisibility());
    }

    @Test
    public void splashAsksThePinAgainUntilLogout() throws Exception {
        // The PIN file holds the PIN and then two switch flags; with this file the splash asks for
        // the PIN. gua-rid.txt is written so that logout has a login file to delete.
        write("gua-pin.txt", "1234,1,0");
        write("gua-rid.txt", "someone");
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Kept to show that a wrong PIN brings up a new dialog in place of this one.
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        answer("9999", AlertDialog.BUTTON_POSITIVE);
        assertEquals("PIN is incorrect", toast());
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
        assertNull(nextStarted());
        // The neutral button is logout: both files are deleted and MainActivity opens.
        answer(null, AlertDialog.BUTTON_NEUTRAL);
        assertFalse(exists("gua-pin.txt") || exists("gua-rid.txt"));
        assertEquals(MainActivity.class.getName(), nextScreen());
    }

    @Test
    public void splashWithTheRightPinOpensStandby() throws Exception {
        // There is no login file here, yet the right PIN still leads to Standby.
        write("gua-pin.txt", "1234,1,0");
        Robolectric.buildActivity(SplashActivity.class).setup();
        answer("1234", AlertDialog.BUTTON_POSITIVE);
        assertEquals(StandbyActivity.class.getName(), nextScreen());
    }

    @Test
    public void splashWithoutNetworkOffersTryAgainAndClose() {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the splash show its connection dialog in place of loading.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Robolectric.buildActivity(SplashActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Internet Connection", shadowOf(dialog).getTitle());
        assertEquals("Close", text(dialog.getWindow().getDecorView(), R.id.no));
        // yes restarts SplashActivity itself; no starts a home-category intent.
        dialog.findViewById(R.id.yes).performClick();
        assertEquals(SplashActivity.class.getName(), nextScreen());
        dialog.findViewById(R.id.no).performClick();
        assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void firstRunGoesThroughTheIntroToMain() throws Exception {
        // With no user and no files, Standby's loading thread sends the device to the intro.
        standby(null);
        assertEquals(IntroActivity.class.getName(), nextScreen());
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // Start stays hidden until yes is pressed in the disclaimer dialog.
        assertEquals(View.GONE, intro.findViewById(R.id.B_start).getVisibility());
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        click(intro, R.id.B_start);
        assertEquals(Intro2Activity.class.getName(), nextScreen());
        Intro2Activity intro2 = Robolectric.buildActivity(Intro2Activity.class).setup().get();
        assertTrue(text(intro2.getWindow().getDecorView(), R.id.text).startsWith("Before you can use"));
        click(intro2, R.id.B_next);
        assertEquals(MainActivity.class.getName(), nextScreen());
    }

    @Test
    public void refusingTheDisclaimerClosesTheIntro() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // Refusing the disclaimer opens a dialog titled Notice:, and its yes finishes the intro.
        ShadowDialog.getLatestDialog().findViewById(R.id.no).performClick();
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals("Notice:", shadowOf(notice).getTitle());
        notice.findViewById(R.id.yes).performClick();
        assertTrue(intro.isFinishing());
    }

    @Test
    public void mainRegistersTheDeviceAndOpensCreateAndLogin() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The registration id reads as empty until it is filled in asynchronously, so the loop
        // polls up to 100 times at 20 ms, about two seconds, before asserting.
        for (int i = 0; i < 100 && CommonUtilities.getRegistrationId(app()).isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertFalse(CommonUtilities.getRegistrationId(app()).isEmpty());
        click(main, R.id.B_create_profile);
        assertEquals(CreateAccountActivity.class.getName(), nextScreen());
        click(main, R.id.B_login);
        assertEquals(LoginActivity.class.getName(), nextScreen());
    }

    @Test
    public void aboutAndHelpShowTheirTextAndBackCloses() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // Each text is matched on one phrase. B_back finishes the screen and starts nothing.
        assertTrue(text(about.getWindow().getDecorView(), R.id.text).contains("Disclaimer:"));
        click(about, R.id.B_back);
        assertTrue(about.isFinishing());
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertTrue(text(help.getWindow().getDecorView(), R.id.text).contains("PRESS TO ACTIVATE"));
        click(help, R.id.B_back);
        assertTrue(help.isFinishing());
    }

    @Test
    public void goToSettingsOffersAccountSettingsOrHome() {
        Robolectric.buildActivity(GoToSettingsActivity.class).setup();
        // Positive leads to the system sync settings, negative to the home screen. A second
        // instance is built because pressing a button dismisses the first dialog.
        answer(null, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_SYNC_SETTINGS, nextStarted().getAction());
        Robolectric.buildActivity(GoToSettingsActivity.class).setup();
        answer(null, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void requestShowsItsLayout() {
        RequestActivity request = Robolectric.buildActivity(RequestActivity.class).setup().get();
        assertNotNull(request.findViewById(android.R.id.content));
    }
}
