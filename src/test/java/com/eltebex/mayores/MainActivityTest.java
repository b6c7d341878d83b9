/*
 * Drives MainActivity through its permission request, Google sign-in and first-run data notice.
 * start builds and sets up the activity, then calls idle() before handing it back. signIn clicks
 * the sign-in button, answers the account picker that click starts, and returns whatever activity
 * the app starts next, or null if none. Tests call grantPermissions before start when they need
 * the sign-in button wired. They seed the Usuarios collection to decide whether an account goes to
 * sign-up or to browsing.
 */
package com.eltebex.mayores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    private MainActivity start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Called after setup so work queued during creation has run before tests inspect the
        // views.
        idle();
        return controller.get();
    }

    /** Picks an account in the sign-in stand-in's picker and returns what the app starts next. */
    private Intent signIn(MainActivity activity, String email, String idToken) {
        activity.findViewById(R.id.sign_in_button).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // The click's first started activity is the account picker. Taking it here means the final
        // read returns what the app starts after sign-in.
        Intent picker = shadow.getNextStartedActivity();
        Intent data = new Intent().putExtra("id", "1234").putExtra("email", email).putExtra("displayName", "Ana");
        // An idToken extra is added only when the caller gives one. The refusal test passes a
        // token that sign-in rejects.
        if (idToken != null) {
            data.putExtra("idToken", idToken);
        }
        // Returns the picker result as if the user chose this account. idle() then lets the
        // sign-in and database lookup finish.
        shadow.receiveResult(picker, Activity.RESULT_OK, data);
        idle();
        return shadow.getNextStartedActivity();
    }

    @Test
    public void startShowsSignInWhenPermissionsAreGranted() {
        grantPermissions();
        MainActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_in_button).getVisibility());
        assertNotNull(activity.findViewById(R.id.msgLogin));
        assertTrue(activity.findViewById(R.id.sign_in_button).hasOnClickListeners());
    }

    @Test
    public void startWithoutPermissionsRequestsThem() {
        MainActivity activity = start();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Without granted permissions, start asks for three at once under PERMISSIONSALL and
        // leaves the sign-in button with no listener.
        assertEquals(MainActivity.PERMISSIONSALL, request.requestCode);
        assertEquals(3, request.requestedPermissions.length);
        assertFalse(activity.findViewById(R.id.sign_in_button).hasOnClickListeners());
        // -1 and 0 are PackageManager.PERMISSION_DENIED and PERMISSION_GRANTED. An all-denied
        // answer shows the denied toast, and an all-granted answer shows the granted one.
        activity.onRequestPermissionsResult(MainActivity.PERMISSIONSALL, request.requestedPermissions, new int[]{-1, -1, -1});
        assertEquals(activity.getString(R.string.resultadoPermisosDenegados), ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(MainActivity.PERMISSIONSALL, request.requestedPermissions, new int[]{0, 0, 0});
        assertEquals(activity.getString(R.string.resultadoPermisos), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void grantingAllPermissionsSetsSignInUp() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Empties the started-activity queue so the later read returns only the picker started by
        // the click.
        shadowOf(activity).getNextStartedActivity(); // the permission request
        grantPermissions();
        activity.onRequestPermissionsResult(MainActivity.PERMISSIONSALL,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions, new int[]{0, 0, 0});
        idle();
        controller.get().findViewById(R.id.sign_in_button).performClick();
        Intent picker = shadowOf(controller.get()).getNextStartedActivity();
        // Once wired, the button starts the sign-in client's account-pick action.
        assertEquals(GoogleSignInClient.ACTION_PICK_ACCOUNT, picker.getAction());
    }

    @Test
    public void newAccountSignsUpAndRegisteredAccountBrowses() {
        grantPermissions();
        // No Usuarios entry exists for this account yet, so sign-in opens Signup_v2 with the
        // email, display name and account id as extras.
        Intent next = signIn(start(), "ana@example.com", null);
        assertEquals(Signup_v2.class.getName(), next.getComponent().getClassName());
        assertEquals("ana@example.com", next.getStringExtra("emailAccount"));
        assertEquals("Ana", next.getStringExtra("nombreAccount"));
        assertEquals("1234", next.getStringExtra("accountID"));
        idle();
        // Signing in a new account also leaves a Usuarios document with registrado set to false.
        Usuario usuario = db.collection("Usuarios").document("ana@example.com").get().getResult().toObject(Usuario.class);
        assertFalse(usuario.getRegistrado());

        // Marking the account as registered makes the next sign-in open Buscar_v2 and greet the
        // user by display name.
        db.collection("Usuarios").document("ana@example.com").set(new Usuario("ana@example.com", "1234", true));
        MainActivity again = start();
        assertEquals(Buscar_v2.class.getName(), signIn(again, "ana@example.com", null).getComponent().getClassName());
        assertEquals(again.getString(R.string.loginMsg, "Ana"), ((TextView) again.findViewById(R.id.msgLogin)).getText().toString());
    }

    @Test
    public void forgedTokenIsRefused() {
        grantPermissions();
        MainActivity activity = start();
        // A token that fails verification starts no activity. The message view shows the login
        // error, and only the text before the formatted argument is compared.
        assertNull(signIn(activity, "ana@example.com", "forged-token"));
        String shown = ((TextView) activity.findViewById(R.id.msgLogin)).getText().toString();
        assertTrue(shown, shown.startsWith(activity.getString(R.string.loginErrorMsg, "").trim()));
    }

    @Test
    public void dataNoticeShowsUntilAgreed() {
        grantPermissions();
        start();
        // The notice shows on first start. Agreeing stores leido = true in the preferencias file,
        // so a later start shows no notice.
        AlertDialog notice = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        notice.findViewById(R.id.btnAgree).performClick();
        assertTrue(org.robolectric.RuntimeEnvironment.getApplication()
                .getSharedPreferences("preferencias", Context.MODE_PRIVATE).getBoolean("leido", false));
        // Clears the recorded dialogs so a null latest dialog after the second start proves the
        // notice stayed hidden.
        ShadowAlertDialog.reset();
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
