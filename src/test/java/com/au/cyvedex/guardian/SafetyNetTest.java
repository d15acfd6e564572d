/*
 * Tests the safety net screens. ReceiverSafetynetActivity lists and edits the net a user owns,
 * SenderSafetynetActivity the nets a user belongs to, and the confirm and create screens send
 * numbers with no account to an SMS invite. Fixtures are made on the data server through Host, and
 * each helper leaves the device logged in: newUser as the new user, request as the owner, net as
 * the last member. So a test logs in again as the user whose screen it opens, or orders its helper
 * calls so that this user comes last. Screens reload by starting themselves, and the reload's
 * extras carry the updated list.
 */
package com.au.cyvedex.guardian;

import static com.au.cyvedex.guardian.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** The safety net screens. */
public class SafetyNetTest extends HostTest {

    /**
     * Built through loaded, so the screen's loading thread has finished and its list rows exist.
     */
    private static ReceiverSafetynetActivity receiver(Intent intent) throws Exception {
        return loaded(ReceiverSafetynetActivity.class, intent).get();
    }

    /** Taps a row's button, then Yes in the "Are you sure?" dialog where one opens. */
    private static void tap(View row, int button) {
        row.findViewById(button).performClick();
        // Not every button opens a confirmation, and getLatestDialog can still return an earlier
        // dialog. So Yes is pressed only when a showing dialog reads Are you sure?.
        Dialog sure = ShadowDialog.getLatestDialog();
        if (sure != null && sure.isShowing() && "Are you sure?".equals(text(sure.getWindow().getDecorView(), R.id.TextView01))) {
            sure.findViewById(R.id.yes).performClick();
        }
        // Idling runs the posted work, so the toast and the reloaded screen exist for the caller
        // to check.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void receiverListsTheNetAndRemovesMembers() throws Exception {
        String me = paidUser("Olga");
        String member = newUser("Mia");
        String pending = newUser("Pia");
        // request ends logged in as Olga, so the receiver screen shows her net: Mia confirmed, Pia
        // pending.
        net(me, member);
        request(me, pending);
        ReceiverSafetynetActivity receiver = receiver(null);
        // A paid owner sees B_receiveby and not the block of number fields.
        assertEquals(View.VISIBLE, receiver.findViewById(R.id.B_receiveby).getVisibility());
        assertEquals(View.GONE, receiver.findViewById(R.id.safetynet_numbers).getVisibility());
        assertEquals("Mia", text(row(receiver.getWindow().getDecorView(), R.id.receiver_list, 0), R.id.name));
        assertEquals("Awaiting Confirmation", text(row(receiver.getWindow().getDecorView(), R.id.receiver_list, 1), R.id.name));

        // Removing the pending row restarts the screen with a receiver_obj that no longer holds
        // Pia's phone.
        tap(row(receiver.getWindow().getDecorView(), R.id.receiver_list, 1), R.id.remove);
        assertEquals("Removed successfully", toast());
        Intent reload = nextStarted();
        assertFalse(reload.getStringExtra("receiver_obj").contains(pending));
        // With the last member removed, the reload carries no extras at all, and Mia, once logged
        // in, belongs to no net.
        tap(row(receiver.getWindow().getDecorView(), R.id.receiver_list, 0), R.id.remove);
        assertNull(nextStarted().getExtras());
        logIn(member);
        assertNull(ServerUtilities.sender_associations(app()));
    }

    @Test
    public void receiverSendsRequestsWithTheStoredRegistrationId() throws Exception {
        String friend = newUser("Fay");
        // Fay is made first so that paidUser leaves Olga logged in. The stored id is what a send
        // must report to the server.
        String me = paidUser("Olga");
        CommonUtilities.storeRegistrationId(app(), "reg-olga-device");
        ReceiverSafetynetActivity receiver = receiver(null);
        // Four characters fall below the five-character minimum.
        type(receiver, R.id.number_1_edit, "0411");
        click(receiver, R.id.B_send_request);
        assertEquals("Please check number is at least 5 characters", toast());

        type(receiver, R.id.number_1_edit, friend);
        click(receiver, R.id.B_send_request);
        assertEquals("Request successfully sent", toast());
        assertEquals(ReceiverSafetynetActivity.class.getName(), nextScreen());
        // A successful send also stored the local registration id as Olga's device on the server.
        assertEquals("reg-olga-device", device(me));

        // With the toasts reset, a null shows that sending the same number again shows nothing and
        // starts nothing.
        ShadowToast.reset();
        click(receiver, R.id.B_send_request);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());

        // A number with no account leads to the confirm screen, with that number in number_str.
        type(receiver, R.id.number_1_edit, "0499999999");
        click(receiver, R.id.B_send_request);
        Intent confirm = nextStarted();
        assertEquals(CreateAccountSafetynetConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        assertEquals("0499999999", confirm.getStringExtra("number_str"));
    }

    @Test
    public void unpaidReceiverHidesTheNetButtonsAndButtonsNavigate() throws Exception {
        newUser("Ann");
        ReceiverSafetynetActivity receiver = receiver(null);
        assertEquals(View.GONE, receiver.findViewById(R.id.B_receiveby).getVisibility());
        assertEquals(View.GONE, receiver.findViewById(R.id.B_sendto).getVisibility());
        // performClick runs the listener even on a hidden view, so the targets of the hidden
        // buttons are still checked.
        click(receiver, R.id.B_sendto);
        assertEquals(SenderSafetynetActivity.class.getName(), nextScreen());
        click(receiver, R.id.B_receiveby);
        assertEquals(ReceiverSafetynetActivity.class.getName(), nextScreen());
        click(receiver, R.id.B_back);
        assertEquals(SettingsActivity.class.getName(), nextScreen());
    }

    @Test
    public void senderAcceptsDeclinesAndRemoves() throws Exception {
        String asking = newUser("Olga");
        String declined = newUser("Dora");
        String joined = newUser("Oleg");
        String me = newUser("Ann");
        // Ann is in Oleg's net and has pending requests from Olga and Dora. request leaves the
        // owner logged in, so Ann logs in again.
        net(joined, me);
        for (String owner : new String[] { asking, declined }) {
            request(owner, me);
        }
        logIn(me);
        SenderSafetynetActivity sender = sender(null);
        View screen = sender.getWindow().getDecorView();
        // An unpaid member sees upgrade_user and no B_receiveby.
        assertEquals(View.VISIBLE, sender.findViewById(R.id.upgrade_user).getVisibility());
        assertEquals(View.GONE, sender.findViewById(R.id.B_receiveby).getVisibility());
        // The joined net is listed first, marked linked and with no accept button; the pending
        // rows follow, here Olga and then Dora.
        View joinedRow = row(screen, R.id.sender_list, 0);
        assertEquals("Oleg", text(joinedRow, R.id.name));
        assertEquals(View.VISIBLE, joinedRow.findViewById(R.id.linked).getVisibility());
        assertEquals(View.GONE, joinedRow.findViewById(R.id.accept).getVisibility());

        tap(row(screen, R.id.sender_list, 1), R.id.accept);
        assertEquals("Association Confirmed", toast());
        assertEquals(SenderSafetynetActivity.class.getName(), nextScreen());
        tap(row(screen, R.id.sender_list, 2), R.id.decline);
        assertEquals("Removed successfully", toast());
        nextStarted();
        // joinedRow was read before the reloads. The same activity object is still used, so its
        // remove button acts on Oleg's net.
        tap(joinedRow, R.id.remove);
        assertEquals("Removed successfully", toast());
        // After accepting Olga, declining Dora and leaving Oleg, the reload lists only Olga, with
        // active 1.
        org.json.JSONArray left = new org.json.JSONArray(nextStarted().getStringExtra("sender_obj"));
        assertEquals(1, left.length());
        assertEquals("Olga", left.getJSONObject(0).getString("association_requester_name"));
        assertEquals(1, left.getJSONObject(0).getInt("active"));
        click(sender, R.id.B_settings);
        assertEquals(SettingsActivity.class.getName(), nextScreen());
    }

    @Test
    public void senderOfAUserNobodyAddedSaysSo() throws Exception {
        newUser("Ann");
        SenderSafetynetActivity sender = sender(null);
        View first = row(sender.getWindow().getDecorView(), R.id.sender_list, 0);
        // With no nets the list shows one placeholder row.
        assertEquals("Currently no users are associated with you", text(first, R.id.name));
    }

    @Test
    public void newRequestVibratesAndSaysSo() throws Exception {
        newUser("Ann");
        // The new_request extra makes the screen toast, vibrate and hold a wake lock, and
        // destroying the screen releases the lock.
        ActivityController<SenderSafetynetActivity> sender = loaded(SenderSafetynetActivity.class,
                new Intent(app(), SenderSafetynetActivity.class).putExtra("new_request", true));
        assertEquals("New Safety Net Request Pending.", toast());
        assertTrue(shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        sender.pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void confirmListsTheNumbersAndInvitesThemBySms() {
        Intent numbers = new Intent(app(), CreateAccountSafetynetConfirmActivity.class).putExtra("number_str", "0411111,0422222");
        CreateAccountSafetynetConfirmActivity confirm = Robolectric.buildActivity(CreateAccountSafetynetConfirmActivity.class, numbers)
                .setup().get();
        // The numbers are listed after a leading space and two newlines, each followed by a space
        // and a newline. The SMS address keeps them joined by commas.
        assertEquals(" \n\n0411111 \n0422222 \n", text(confirm.getWindow().getDecorView(), R.id.output));
        click(confirm, R.id.B_confirm);
        Intent sms = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:0411111,0422222", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").startsWith("I'd like to add you to my Guardian Safety Net."));
        click(confirm, R.id.B_back);
        assertEquals(ReceiverSafetynetActivity.class.getName(), nextScreen());
        click(confirm, R.id.B_standby);
        assertEquals(StandbyActivity.class.getName(), nextScreen());
    }

    @Test
    public void createAccountSafetynetLinksItsFiveNumbers() throws Exception {
        String friend = newUser("Fay");
        newUser("Ann");
        CreateAccountSafetynetActivity screen = Robolectric.buildActivity(CreateAccountSafetynetActivity.class).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.number_5_phone).getVisibility());
        type(screen, R.id.number_1_phone, friend);
        type(screen, R.id.number_4_phone, "0499999999");
        // With one registered and one unregistered number, the confirm screen gets both,
        // comma-joined in field order.
        click(screen, R.id.B_continue3);
        Intent confirm = nextStarted();
        assertEquals(CreateAccountSafetynetConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        assertEquals(friend + ",0499999999", confirm.getStringExtra("number_str"));
        // Pressing again with the same fields now passes only the unregistered number.
        click(screen, R.id.B_continue3);
        assertEquals("0499999999", nextStarted().getStringExtra("number_str"));

        // With only a registered number, the request goes straight through to Standby without a
        // confirm screen.
        screen = Robolectric.buildActivity(CreateAccountSafetynetActivity.class).setup().get();
        type(screen, R.id.number_2_phone, friend);
        click(screen, R.id.B_continue3);
        assertEquals("Request succeffully sent", toast());
        assertEquals(StandbyActivity.class.getName(), nextScreen());
    }
}
