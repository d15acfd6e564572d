/*
 * Follows the app from its launcher screen through the screens it starts, at most five. For each
 * it prints the visible texts, the latest toast and any dialog still showing. Each screen is built
 * with the intent that started it, so extras pass along as they would on a device, and the loop
 * ends when a screen starts nothing. Half a second of real time lets work on other threads finish
 * before the main looper runs whatever it posted.
 */
package com.au.cyvedex.guardian;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (README): the host's part. It launches the manifest's LAUNCHER activity as Android does,
 * follows the screens it opens and prints what each shows. SERVER_URL comes from the system
 * property guardian.server.url, pointing at a running data server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void launch() throws Exception {
        // setPackage limits the resolution to this app's own launcher activity.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(Host.app().getPackageName());
        ResolveInfo launcher = Host.app().getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(Host.app(), launcher.activityInfo.name);
        for (int screen = 0; screen < 5 && intent != null; screen++) {
            Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            Thread.sleep(500);
            ShadowLooper.idleMainLooper();
            System.out.println("== " + activity.getClass().getSimpleName());
            print(activity.getWindow().getDecorView());
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("dialog:");
                print(dialog.getWindow().getDecorView());
            }
            // The reset stops a toast from this screen being printed again under the next one.
            ShadowToast.reset();
            // Takes the next started activity off Robolectric's queue; null ends the loop.
            intent = shadowOf(Host.app()).getNextStartedActivity();
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons extend TextView, so their labels print too, while a hidden view skips its whole
        // subtree.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
