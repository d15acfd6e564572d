/*
 * Tests SettingsActivity and SetupPinActivity against gua-pin.txt. Its comma-separated fields are
 * the PIN, then the set-alarm and stop-alarm switches as 0 or 1, as the Functions readers show.
 * The Settings tests check what the paid state shows and where each button leads. The SetupPin
 * tests check how a new PIN is validated, what each save or toggle writes to the file, and what is
 * read once the file is gone. When the file holds a PIN, setting up a PIN from Settings first asks
 * for it.
 */
package com.au.cyvedex.guardian;

import static com.au.cyvedex.guardian.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


/** SettingsActivity and SetupPinActivity, and the PIN file they share. */
public class SettingsTest extends HostTest {

    /**
     * Idled after setup so that work posted during setup has run before views are read.
     */
    private static SettingsActivity settings() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return settings;
    }

    @Test
    public void unpaidSettingsOfferTheUpgradeWhichAnswersUnpaid() throws Exception {
        String owner = newUser("Olga");
        String me = newUser("Ann");
        request(owner, me);
        // request leaves Olga logged in, so Ann logs in again; she is unpaid and has one pending
        // request from Olga.
        logIn(me);
        SettingsActivity settings = settings();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.B_upgrade).getVisibility());
        // The upgrade here ends in a Server Error toast, and the server still reports Ann as
        // unpaid.
        click(settings, R.id.B_upgrade);
        assertEquals("Server Error", toast());
        assertFalse(ServerUtilities.check_paid(app()));
        // For an unpaid user the update button opens the sender screen, which lists Olga's request
        // first.
        click(settings, R.id.B_update_safetynet);
        Intent next = nextStarted();
        assertEquals(SenderSafetynetActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Olga", text(row(sender(next).getWindow().getDecorView(), R.id.sender_list, 0), R.id.name));
    }

    @Test
    public void paidSettingsHideTheUpgradeAndOpenTheOwnNetThroughTheSenderScreen() throws Exception {
        String me = paidUser("Pat");
        String member = newUser("Mia");
        net(me, member);
        // net leaves Mia logged in, so Pat logs in again.
        logIn(me);
        SettingsActivity settings = settings();
        assertEquals(View.GONE, settings.findViewById(R.id.B_upgrade).getVisibility());
        // A paid owner still lands on the sender screen first. Its B_receiveby then reaches the
        // receiver screen, with Mia in receiver_obj.
        click(settings, R.id.B_update_safetynet);
        Intent next = nextStarted();
        assertEquals(SenderSafetynetActivity.class.getName(), next.getComponent().getClassName());
        SenderSafetynetActivity sender = sender(next);
        assertEquals(View.VISIBLE, sender.findViewById(R.id.B_receiveby).getVisibility());
        click(sender, R.id.B_receiveby);
        next = nextStarted();
        assertEquals(ReceiverSafetynetActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("receiver_obj").contains("Mia"));
    }

    @Test
    public void settingsButtonsOpenTheirScreens() {
        newUser("Ann");
        SettingsActivity settings = settings();
        // Button i opens screens[i], so the two arrays must keep the same length and order.
        int[] buttons = { R.id.B_change_details, R.id.B_setup_pin, R.id.B_about, R.id.B_help, R.id.B_standby };
        Class<?>[] screens = { MyDetailsActivity.class, SetupPinActivity.class, AboutActivity.class, HelpActivity.class,
                StandbyActivity.class };
        for (int i = 0; i < buttons.length; i++) {
            click(settings, buttons[i]);
            assertEquals(screens[i].getName(), nextScreen());
        }
    }

    @Test
    public void setupPinAsksTheExistingPinFirstAndLogoutEndsTheSession() throws Exception {
        String phone = newUser("Ann");
        // Gives Ann a device id on the server so that logout can be seen clearing it.
        ServerUtilities.setup_device(app(), "reg-ann");
        // Both switches are off, yet a PIN on file still makes the setup button ask for it.
        write("gua-pin.txt", "1234,0,0");
        SettingsActivity settings = settings();
        click(settings, R.id.B_setup_pin);
        // A wrong PIN shows a toast and starts nothing; the right one opens SetupPinActivity.
        answer("9999", AlertDialog.BUTTON_POSITIVE);
        assertEquals("PIN is incorrect", toast());
        assertNull(nextStarted());
        answer("1234", AlertDialog.BUTTON_POSITIVE);
        assertEquals(SetupPinActivity.class.getName(), nextScreen());
        click(settings, R.id.B_setup_pin);
        // Neutral is logout: both files are removed, the server's device id is cleared and
        // MainActivity opens.
        answer(null, AlertDialog.BUTTON_NEUTRAL);
        assertFalse(exists("gua-pin.txt") || exists("gua-rid.txt"));
        assertNull(device(phone));
        assertEquals(MainActivity.class.getName(), nextScreen());
        // With no PIN file left, the setup button opens SetupPinActivity without asking.
        click(settings(), R.id.B_setup_pin);
        assertEquals(SetupPinActivity.class.getName(), nextScreen());
    }

    /**
     * A non-null old PIN first presses B_change to show the old-PIN field. Toasts are reset just
     * before saving, so showedToast checks only this save.
     */
    private static SetupPinActivity savePin(String old, String pin1, String pin2) {
        SetupPinActivity setup = Robolectric.buildActivity(SetupPinActivity.class).setup().get();
        if (old != null) {
            click(setup, R.id.B_change);
            type(setup, R.id.oldpin, old);
        }
        type(setup, R.id.pin1, pin1);
        type(setup, R.id.pin2, pin2);
        ShadowToast.reset();
        click(setup, R.id.B_save);
        return setup;
    }

    @Test
    public void firstPinIsCheckedAndSavedWithBothSwitchesOff() throws Exception {
        SetupPinActivity setup = Robolectric.buildActivity(SetupPinActivity.class).setup().get();
        // With no PIN on file the switches are hidden.
        assertEquals(View.GONE, setup.findViewById(R.id.pin_toggle1).getVisibility());
        // Each failing case leaves no file: too short, second entry empty, entries that differ.
        savePin(null, "12", "12");
        assertTrue(ShadowToast.showedToast("pins must be 4 numbers."));
        savePin(null, "1234", "");
        assertTrue(ShadowToast.showedToast("Please reenter new pin"));
        savePin(null, "1234", "1235");
        assertTrue(ShadowToast.showedToast("New pins do not match"));
        assertFalse(exists("gua-pin.txt"));
        // A valid PIN is saved with both switches off, and the screen restarts itself.
        savePin(null, "1234", "1234");
        assertEquals("Pin saved.", toast());
        assertEquals("1234,0,0", read("gua-pin.txt"));
        assertEquals(SetupPinActivity.class.getName(), nextScreen());
    }

    @Test
    public void switchesAndChangeKeepThePinFile() throws Exception {
        write("gua-pin.txt", "1234,0,0");
        SetupPinActivity setup = Robolectric.buildActivity(SetupPinActivity.class).setup().get();
        // With a PIN on file the new-PIN fields start hidden until B_change is pressed.
        assertEquals(View.GONE, setup.findViewById(R.id.pin1).getVisibility());
        ((ToggleButton) setup.findViewById(R.id.pin_toggle1)).setChecked(true);
        assertEquals("1234,1,0", read("gua-pin.txt"));
        ((ToggleButton) setup.findViewById(R.id.pin_toggle2)).setChecked(true);
        assertEquals("1234,1,1", read("gua-pin.txt"));
        assertEquals("1", Functions.pincode_setalarm_active(setup));
        assertEquals("1", Functions.pincode_stopalarm_active(setup));

        // A wrong or empty old PIN is refused, and the file keeps its PIN and switches.
        savePin("4321", "5678", "5678");
        assertTrue(ShadowToast.showedToast("Old pin is incorrect"));
        savePin("", "5678", "5678");
        assertTrue(ShadowToast.showedToast("Please enter old pin"));
        assertEquals("1234,1,1", read("gua-pin.txt"));
        // The right old PIN replaces only the PIN and keeps both switch fields.
        savePin("1234", "5678", "5678");
        assertEquals("5678,1,1", read("gua-pin.txt"));
        assertEquals("5678", Functions.pincode_from_txt(setup));
        click(setup, R.id.B_back);
        assertEquals(SettingsActivity.class.getName(), nextScreen());
    }

    @Test
    public void withoutAPinFileNoPinIsAsked() throws Exception {
        write("gua-pin.txt", "1234,1,1");
        SetupPinActivity setup = Robolectric.buildActivity(SetupPinActivity.class).setup().get();
        assertEquals("1234", Functions.pincode_from_txt(setup));
        // The Functions readers open the file on each call, so after deletion they give an empty
        // PIN and 0 for both switches.
        new java.io.File(app().getFilesDir(), "gua-pin.txt").delete();
        assertEquals("", Functions.pincode_from_txt(setup));
        assertEquals("0", Functions.pincode_setalarm_active(setup));
        assertEquals("0", Functions.pincode_stopalarm_active(setup));
    }
}
