/*
 * Drives the account screens through Robolectric the way a user would, against the data server
 * that ServerUtilities posts to: each test builds an activity, types into its fields, presses its
 * buttons, then checks the toast, the next screen started and what the server and the app's
 * private files hold. Server state is checked by calling ServerUtilities directly, so each such
 * test needs that server reachable. The files gua-user.txt, gua-rid.txt and gua-gcm.txt and the
 * UserDetails preferences carry the user between screens, so tests write or delete them before
 * opening a screen.
 */
package com.au.cyvedex.guardian;

import static com.au.cyvedex.guardian.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/** The user's own account: profile, picture, upgrade at sign-up, login, my details and password. */
public class AccountTest extends HostTest {

    /**
     * The preferences the screens keep Name, Email and Phone in; tests read them to check a save
     * and seed them before opening My details.
     */
    private static SharedPreferences prefs() {
        return app().getSharedPreferences("UserDetails", Context.MODE_PRIVATE);
    }

    /**
     * Opens sign-up, fills the five fields (again is the repeated password) and presses Continue;
     * the outcome is read from toasts and started intents, not from the returned activity.
     */
    private static CreateAccountActivity fillProfile(String name, String email, String phone, String password, String again) {
        CreateAccountActivity create = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        type(create, R.id.name, name);
        type(create, R.id.email, email);
        type(create, R.id.phone, phone);
        type(create, R.id.password, password);
        type(create, R.id.password2, again);
        click(create, R.id.B_continue1);
        return create;
    }

    @Test
    public void createProfileRegistersAndSavesTheUser() throws Exception {
        // The GCM id is stored before sign-up because the test expects it copied to gua-gcm.txt
        // and attached to the new user's device on the server.
        CommonUtilities.storeRegistrationId(app(), "reg-create");
        fillProfile("Ann", "ann@mail.example", "0411222333", "secret", "secret");
        assertEquals(CreateAccountCameraActivity.class.getName(), nextScreen());
        // The details are kept as one comma-separated line in the order name, email, phone,
        // password.
        assertEquals("Ann,ann@mail.example,0411222333,secret", read("gua-user.txt"));
        assertEquals("reg-create", read("gua-gcm.txt"));
        // The guid the server returns at login must equal the one sign-up wrote to gua-rid.txt,
        // since ServerUtilities.post sends that guid on every later call.
        assertEquals(ServerUtilities.login(app(), "0411222333", "secret").getString("guid"), read("gua-rid.txt"));
        assertEquals("Ann", prefs().getString("Name", null));
        assertEquals("reg-create", device("0411222333"));

        // A second sign-up with the same phone must be refused with a toast and start no screen.
        fillProfile("Other", "o@mail.example", "0411222333", "secret", "secret");
        assertEquals("The number exists, try logging in.", toast());
        assertNull(nextStarted());
    }

    @Test
    public void createProfileChecksEachField() {
        // With every field empty each check still shows its own toast, so the screen reports all
        // problems at once instead of stopping at the first.
        fillProfile("", "", "", "", "");
        for (String message : new String[] { "Please enter your name", "Please enter your email",
                "Please enter a username, should be your phone number", "Please enter a password",
                "Please reenter a password", "Password must be atleast 4 char." }) {
            assertTrue(message, ShadowToast.showedToast(message));
        }
        // Clears the toasts above so the next checks see only this attempt.
        ShadowToast.reset();
        // A 4-digit phone and mismatched passwords each give a toast, while the 6-character
        // password passes, which pins the minimum password length below 6.
        fillProfile("Ann", "a@mail.example", "0411", "secret", "secrex");
        assertTrue(ShadowToast.showedToast("User number must be atleast 5 characters"));
        assertTrue(ShadowToast.showedToast("New Passwords do not match"));
        assertFalse(ShadowToast.showedToast("Password must be atleast 4 char."));
        assertNull(nextStarted());
    }

    /**
     * Red picture with a green centred square of side min(width, height): for 640x480 the square
     * covers x 80 to 559 and every y, so a correct centre crop is all green and any red corner
     * means the crop was off-centre.
     */
    private static Bitmap photo(int width, int height) {
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        int side = Math.min(width, height);
        for (int x = (width - side) / 2; x < (width + side) / 2; x++) {
            for (int y = (height - side) / 2; y < (height + side) / 2; y++) {
                photo.setPixel(x, y, Color.GREEN);
            }
        }
        return photo;
    }

    /** Picks Camera or Gallery in the picture dialog and hands the result back. */
    private static void choose(Activity activity, int button, Intent result) {
        activity.findViewById(R.id.B_choose_image).performClick();
        // The dialog button chosen decides which picker is started; the intent it started is then
        // answered with RESULT_OK and result, as the picker would answer.
        answer(null, button);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, result);
        // Runs the work the result posted to the main looper so the caller can check the toast.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void signUpPictureFromTheCameraIsSavedThenContinue() throws Exception {
        String phone = newUser("Ann");
        // The picture screen reads the user from gua-user.txt, so the line uses the same comma
        // order as sign-up.
        write("gua-user.txt", "Ann,Ann@mail.example," + phone + ",pass1");
        CreateAccountCameraActivity camera = Robolectric.buildActivity(CreateAccountCameraActivity.class).setup().get();
        // A camera result carries its bitmap in the data extra.
        choose(camera, AlertDialog.BUTTON_POSITIVE, new Intent().putExtra("data", photo(640, 480)));
        assertEquals("Profile pic successfully saved", toast());
        assertEquals("Choose another picture", ((Button) camera.findViewById(R.id.B_choose_image)).getText().toString());
        // The saved avatar is Base64 text; decoding it shows the 640x480 shot was cut to 60x60.
        String avatar = ServerUtilities.login(app(), phone, "pass1").getString("user_avatar");
        Bitmap saved = CreateAccountCameraActivity.decodeBase64(avatar);
        assertEquals(60, saved.getWidth());
        assertEquals(60, saved.getHeight());
        click(camera, R.id.B_continue2);
        assertEquals(CreateAccountBroadcastActivity.class.getName(), nextScreen());
    }

    @Test
    public void myDetailsPictureShowsTheAvatarAndTakesOneFromTheGallery() throws Exception {
        String phone = newUser("Bob");
        write("gua-user.txt", "Bob,Bob@mail.example," + phone + ",pass1");
        // An avatar saved first gives the screen one to load at start, so the image view has a
        // drawable.
        ServerUtilities.save_avatar(app(), CameraActivity.encodeTobase64(photo(60, 60)));
        ActivityController<CameraActivity> screen = Robolectric.buildActivity(CameraActivity.class).setup();
        CameraActivity camera = screen.get();
        assertNotNull(((android.widget.ImageView) camera.findViewById(R.id.B_image_select)).getDrawable());

        // A gallery result is a content URI, so a PNG of a 300x500 photo is registered behind it
        // for the screen's content resolver to open.
        Uri picked = Uri.parse("content://media/external/images/media/1");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo(300, 500).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(app().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        choose(camera, AlertDialog.BUTTON_NEGATIVE, new Intent().setData(picked));
        assertEquals("Profile pic successfully saved", toast());
        // The first return to the screen, right after the pick, starts nothing; a second one
        // starts a screen with check_pin set, which fixes exactly when the PIN check comes back.
        screen.pause().stop().restart().resume();
        assertNull(nextStarted());
        screen.pause().stop().restart().resume();
        assertTrue(nextStarted().getBooleanExtra("check_pin", false));
        click(camera, R.id.B_back);
        assertEquals(MyDetailsActivity.class.getName(), nextScreen());
    }

    /** Picks from the gallery a file that is no picture. */
    private static void pickNoPicture(Activity activity) {
        Uri picked = Uri.parse("content://media/external/images/media/2");
        // The bytes are plain text, so decoding them as an image is expected to fail.
        shadowOf(app().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("no picture".getBytes()));
        choose(activity, AlertDialog.BUTTON_NEGATIVE, new Intent().setData(picked));
    }

    /**
     * No user is created on the server here, so both picture screens show their default background
     * and every upload ends in that screen's own error toast, whether the file is no picture or a
     * good camera shot.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pictureScreensShowTheDefaultAndTheErrorWithoutAUser() throws Exception {
        write("gua-user.txt", "Kim,kim@mail.example,0411000222,");
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        assertNotNull(camera.findViewById(R.id.B_image_select).getBackground());
        pickNoPicture(camera);
        assertEquals("Error uploading image, try again", toast());
        // Clearing the toasts makes the next check about the camera shot, not the earlier failure.
        ShadowToast.reset();
        choose(camera, AlertDialog.BUTTON_POSITIVE, new Intent().putExtra("data", photo(100, 100)));
        assertEquals("Error uploading image, try again", toast());
        CreateAccountCameraActivity signUp = Robolectric.buildActivity(CreateAccountCameraActivity.class).setup().get();
        assertNotNull(signUp.findViewById(R.id.B_image_select).getBackground());
        pickNoPicture(signUp);
        assertEquals("Error uploading pic, try again", toast());
        ShadowToast.reset();
        choose(signUp, AlertDialog.BUTTON_POSITIVE, new Intent().putExtra("data", photo(100, 100)));
        assertEquals("Error uploading pic, try again", toast());
    }

    /**
     * Checks both screens' resize on a landscape and a portrait photo; because photo() is green
     * only in its centre square, green in opposite corners of the 60x60 result proves the centre
     * square was kept, e.g. x 80 to 559 of a 640x480 shot.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void resizeCropsTheCentreSquareTo60x60() {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        CreateAccountCameraActivity signUp = Robolectric.buildActivity(CreateAccountCameraActivity.class).setup().get();
        for (Bitmap photo : new Bitmap[] { photo(640, 480), photo(480, 640) }) {
            for (Bitmap resized : new Bitmap[] { camera.getResizedBitmap(photo, 60, 60), signUp.getResizedBitmap(photo, 60, 60) }) {
                assertEquals(60, resized.getWidth());
                assertEquals(60, resized.getHeight());
                assertEquals(Color.GREEN, resized.getPixel(0, 0));
                assertEquals(Color.GREEN, resized.getPixel(59, 59));
            }
        }
    }

    @Test
    public void upgradeAtSignUpAnswersUnpaidSoTheToggleGoesOffAndContinueGoesToStandby() throws Exception {
        newUser("Cat");
        CreateAccountBroadcastActivity upgrade = Robolectric.buildActivity(CreateAccountBroadcastActivity.class).setup().get();
        // Lets the screen's start-up work finish before the toggle is touched.
        ShadowLooper.idleMainLooper();
        ToggleButton toggle = upgrade.findViewById(R.id.broadcast_toggle);
        toggle.setChecked(true);
        ShadowLooper.idleMainLooper();
        // A new user is unpaid, so the toggle is switched back off once the looper runs, and
        // check_paid confirms the server still has the user unpaid.
        assertFalse(toggle.isChecked());
        assertFalse(ServerUtilities.check_paid(app()));
        click(upgrade, R.id.B_continue3);
        assertEquals(StandbyActivity.class.getName(), nextScreen());
    }

    /**
     * Opens the login screen, enters phone and pass code and presses Log in.
     */
    private static LoginActivity login(String phone, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.phone, phone);
        type(login, R.id.pass, password);
        click(login, R.id.B_login);
        return login;
    }

    @Test
    public void loginWithGoodDetailsSavesTheUserAndOpensStandby() throws Exception {
        String phone = newUser("Dan");
        ServerUtilities.save_avatar(app(), CameraActivity.encodeTobase64(photo(60, 60)));
        // With gua-rid.txt deleted, the guid checked at the end can only have been written by this
        // login.
        new java.io.File(app().getFilesDir(), "gua-rid.txt").delete();
        CommonUtilities.storeRegistrationId(app(), "reg-login");
        login(phone, "pass1");
        assertEquals(StandbyActivity.class.getName(), nextScreen());
        assertEquals("Dan,Dan@mail.example," + phone + ",pass1", read("gua-user.txt"));
        // Login fetched the saved 60x60 avatar, so the picture screen opened afterwards shows it
        // at that size.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        ImageView avatar = camera.findViewById(R.id.B_image_select);
        assertEquals(60, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
        assertEquals(ServerUtilities.login(app(), phone, "pass1").getString("guid"), read("gua-rid.txt"));
        assertEquals("reg-login", read("gua-gcm.txt"));
        assertEquals("Dan", prefs().getString("Name", null));
        assertEquals("reg-login", device(phone));
    }

    @Test
    public void loginRefusesBadInputWrongDetailsAndNoNetwork() {
        String phone = newUser("Eve");
        // An empty pass code gives a toast and the loading image stays GONE.
        LoginActivity login = login(phone, "");
        assertEquals("Please enter all fields.", toast());
        assertEquals(View.GONE, login.findViewById(R.id.loading_image).getVisibility());
        // Three characters fail the minimum of four.
        login(phone, "abc");
        assertEquals("Pass code, min 4 numbers.", toast());
        login(phone, "wrong");
        assertEquals("Login failed, check details.", toast());
        assertNull(nextStarted());
        // With no active network even good details give a No Internet Connection dialog and start
        // nothing.
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        login(phone, "pass1");
        assertEquals("No Internet Connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNull(nextStarted());
        click(login, R.id.B_back);
        assertEquals(MainActivity.class.getName(), nextScreen());
    }

    private static MyDetailsActivity details(String name, String email, String phone) {
        MyDetailsActivity details = Robolectric.buildActivity(MyDetailsActivity.class).setup().get();
        type(details, R.id.name, name);
        type(details, R.id.email, email);
        type(details, R.id.phone, phone);
        click(details, R.id.B_save);
        return details;
    }

    @Test
    public void myDetailsShowsAndSavesTheDetails() throws Exception {
        String taken = newUser("Fay");
        String phone = newUser("Gus");
        // My details fills its fields from the UserDetails preferences, so they are seeded before
        // the screen opens.
        prefs().edit().putString("Name", "Gus").putString("Email", "gus@mail.example").putString("Phone", phone).commit();
        MyDetailsActivity details = Robolectric.buildActivity(MyDetailsActivity.class).setup().get();
        assertEquals("Gus", text(details.getWindow().getDecorView(), R.id.name));
        assertEquals(phone, text(details.getWindow().getDecorView(), R.id.phone));

        // A save changes the server record, so logging in with the new phone finds the new name,
        // and the local Phone preference follows.
        details("Gus Gray", "gg@mail.example", "0499000111");
        assertEquals("Your Details Saved", toast());
        assertEquals("Gus Gray", ServerUtilities.login(app(), "0499000111", "pass1").getString("name"));
        assertEquals("0499000111", prefs().getString("Phone", null));

        // Another user's phone makes update_user answer 2, which the screen reports as a number
        // that may be in use.
        details("Gus", "gg@mail.example", taken);
        assertEquals("Not Saved - number may be in use", toast());
        // A name of one space is refused like an empty one.
        details(" ", "gg@mail.example", "0499000111");
        assertEquals("Please check all fields", toast());
        // Without gua-rid.txt the request names no known user, so the save ends in Error saving.
        new java.io.File(app().getFilesDir(), "gua-rid.txt").delete();
        details("Gus", "gg@mail.example", "0499000111");
        assertEquals("Error saving", toast());
    }

    @Test
    public void myDetailsButtonsAndLogout() throws Exception {
        String phone = newUser("Hal");
        // A placeholder gua-user.txt lets the test check that logout deletes it.
        write("gua-user.txt", "x");
        MyDetailsActivity details = Robolectric.buildActivity(MyDetailsActivity.class).setup().get();
        click(details, R.id.B_change_password);
        assertEquals(ChangeAccountPasswordActivity.class.getName(), nextScreen());
        click(details, R.id.B_update_image);
        assertEquals(CameraActivity.class.getName(), nextScreen());
        click(details, R.id.B_back);
        assertEquals(SettingsActivity.class.getName(), nextScreen());
        // A device is registered for the user so the test can see logout clear it.
        ServerUtilities.setup_device(app(), "reg-hal");
        click(details, R.id.B_logout);
        // Confirming the logout dialog must clear the server's device, delete both files and go to
        // the intro screen.
        answer(null, AlertDialog.BUTTON_POSITIVE);
        assertNull(device(phone));
        assertFalse(exists("gua-rid.txt") || exists("gua-user.txt"));
        assertEquals(IntroActivity.class.getName(), nextScreen());
    }

    private static ChangeAccountPasswordActivity changePassword(String old, String new1, String new2) {
        ChangeAccountPasswordActivity change = Robolectric.buildActivity(ChangeAccountPasswordActivity.class).setup().get();
        type(change, R.id.oldpass, old);
        type(change, R.id.pass1, new1);
        type(change, R.id.pass2, new2);
        click(change, R.id.B_save);
        return change;
    }

    @Test
    public void changePasswordSavesTheNewPassword() throws Exception {
        String phone = newUser("Ida");
        // The first box has spaces around word2 yet login works with word2, so the new password is
        // trimmed before it is compared and saved.
        changePassword("pass1", " word2 ", "word2");
        assertEquals("Password Saved", toast());
        assertNotNull(ServerUtilities.login(app(), phone, "word2"));
        // The old password is now word2, so pass1 is refused.
        changePassword("pass1", "word3", "word3");
        assertEquals("Old password incorrect, please try again", toast());
        // The My details button works even on an empty form.
        click(changePassword("", "", ""), R.id.B_mydetails);
        assertEquals(MyDetailsActivity.class.getName(), nextScreen());
    }

    @Test
    public void changePasswordChecksItsFields() {
        newUser("Jon");
        changePassword("", "word2", "word2");
        assertEquals("Please enter old password", toast());
        changePassword("pass1", "", "word2");
        assertEquals("Please enter new password", toast());
        changePassword("pass1", "word2", "");
        assertEquals("Please enter password again", toast());
        ShadowToast.reset();
        // abc and abd both differ and are under four characters; both toasts show, so neither
        // check hides the other.
        changePassword("pass1", "abc", "abd");
        assertTrue(ShadowToast.showedToast("New Passwords do not match"));
        assertTrue(ShadowToast.showedToast("Password must be atleast 4 char"));
        assertFalse(ShadowToast.showedToast("Password Saved"));
    }
}
