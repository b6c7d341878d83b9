/*
 * Runs as one Robolectric test whose steps must keep their order. Permissions and the optional
 * location fix are set before the launcher activity is built, so they are already in place when
 * its lifecycle runs. AppTest.idle() is called after setup and after each simulated result, before
 * the next step looks for dialogs or started activities. The output step then reads texts and
 * pixels from whichever activity ended up current.
 */
package com.eltebex.mayores;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The app's start: launches the manifest's launcher activity as the system would, with the host's
 * part played from system properties, runs it to the resumed state, prints the texts on screen and
 * writes what the window shows to a PNG file (-Dscreenshot, default target/screen.png).
 * -Dlocation=lat,lon,area,country gives the device a last known location; -Dsignin=id,email,name
 * agrees to the data notice, taps the sign-in button and answers the account picker with that
 * account, and the activity that the app then starts is shown instead.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HostGeocoder.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The user's answer to the system's permission dialog.
        AppTest.grantPermissions();
        // Expects four comma-separated fields, e.g. "1.5,2.5,Area,Country". The first two must
        // parse as doubles, and the last two go to HostGeocoder. Fewer fields throw
        // ArrayIndexOutOfBoundsException and end the test.
        String location = System.getProperty("location");
        if (location != null) {
            String[] parts = location.split(",");
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(Double.parseDouble(parts[0]));
            fix.setLongitude(Double.parseDouble(parts[1]));
            // Only the GPS provider gets this fix.
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
            HostGeocoder.place(parts[2], parts[3]);
        }
        // Resolves the launcher activity from the merged manifest, as the system would.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start, post-create, resume and visible in turn, so the decor view
        // is attached to a window before it is read below.
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        AppTest.idle();
        String signin = System.getProperty("signin");
        if (signin != null) {
            // Expects three fields: id, email and name. A comma inside the name would shift the
            // fields.
            String[] account = signin.split(",");
            // The notice is clicked only when the latest dialog is still showing.
            Dialog notice = ShadowDialog.getLatestDialog();
            if (notice != null && notice.isShowing()) {
                notice.findViewById(R.id.btnAgree).performClick();
            }
            activity.findViewById(R.id.sign_in_button).performClick();
            Intent picker = shadowOf(activity).getNextStartedActivity();
            // Hands the intent that the button started back to the activity with RESULT_OK and the
            // account's extras, as the picker would return them.
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent()
                    .putExtra("id", account[0]).putExtra("email", account[1]).putExtra("displayName", account[2]));
            AppTest.idle();
            // Whatever the app started after the result is built and set up in place of the first
            // activity. If it started nothing, the first activity stays the one shown.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                AppTest.idle();
            }
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        printTexts(activity.getWindow().getDecorView());
        // getLatestDialog() can return a dialog that was already dismissed, so isShowing() is
        // checked as well.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so the decor view must already have been
        // laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Pixels that the views leave transparent come out white in the PNG.
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        String path = System.getProperty("screenshot", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + path);
    }

    /**
     * Walks the view tree depth-first in child order and prints each non-empty text indented by
     * two spaces. An invisible or gone view skips its whole subtree, as it would on screen.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
