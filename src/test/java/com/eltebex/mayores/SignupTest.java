/*
 * Tests Signup_v2's form from name and birth date through the photo step to the stored records,
 * plus its age helpers. The full sign-up sets a GPS fix and a HostGeocoder place, fills the fields
 * and advances with btnNext. It accepts the photo notice and returns picture() from the picker. It
 * then waits for the next screen before reading the Ficha, the Usuarios entry and the uploaded
 * file. pickDate drives the real DatePickerDialog so the activity's own date handling runs. Other
 * tests cover name checks per keystroke, the wiring done when permissions arrive, and where the
 * age rules switch.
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
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.google.firebase.storage.FirebaseStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HostGeocoder.class)
public class SignupTest extends AppTest {

    private static void pickDate(Signup_v2 activity, Calendar date) {
        // Clicking the field opens the date dialog, which is then read as the latest dialog.
        activity.findViewById(R.id.etSelectNacimiento).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        // Pressing the positive button hands the chosen date to the activity's listener.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A picture as the gallery hands it back: a file: URI. Its quarter-size decode is Perfil's 500 px width. */
    static Uri picture() throws Exception {
        // A solid 2000 × 1500 PNG is written to a temp file. At quarter size it decodes to 500 ×
        // 375.
        File file = File.createTempFile("foto", ".png");
        Bitmap bitmap = Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void signUpStoresFichaPhotoAndRegistrationThenOpensPerfil() throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.4);
        fix.setLongitude(-3.7);
        // The last known GPS fix and the geocoder place become the stored location, "Madrid
        // (España)".
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        HostGeocoder.place("Madrid", "España");

        Signup_v2 activity = open(Signup_v2.class, "ana@example.com");
        ((EditText) activity.findViewById(R.id.etUsuario)).setText("Mercedes");
        ((RadioButton) activity.findViewById(R.id.rbGeneroM)).setChecked(true);
        Calendar born = Calendar.getInstance();
        // A birth date exactly 70 years back passes the age check.
        born.add(Calendar.YEAR, -70);
        pickDate(activity, born);
        // With name, gender and date set, btnNext is clickable, and its first click reveals the
        // llPicture step.
        assertTrue(activity.btnNext.isClickable());
        activity.btnNext.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llPicture).getVisibility());

        activity.findViewById(R.id.btnSelectFotografia).performClick();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        // Ticks the notice's checkbox and accepts, after which the activity starts an ACTION_PICK
        // picker.
        notice.findViewById(R.id.cbSignup).performClick();
        notice.findViewById(R.id.btnDialogAccept).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture()));
        idle();
        // The second btnNext saves everything. idleUntil then waits for the started activity
        // before anything is read.
        activity.btnNext.performClick();
        idle();
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 50);
        Intent next = shadowOf(activity).getNextStartedActivity();

        Ficha ficha = ficha("ana@example.com");
        assertEquals("Mercedes", ficha.nombreUsuario);
        assertEquals(1, ficha.genero);
        assertEquals(1, ficha.estadoFicha);
        assertEquals("Madrid (España)", ficha.ubicacion);
        // likesLeft holds 30 under key "11" and removeLikesLeft holds 15 under "0". The range is
        // stored as 18–65.
        assertEquals(Integer.valueOf(30), ficha.likesLeft.get("11"));
        assertEquals(Integer.valueOf(15), ficha.removeLikesLeft.get("0"));
        assertEquals(Arrays.asList(18, 65), ficha.rangoEdad);
        // Stored paths leave out the images/ prefix that the Storage reference adds.
        String path = Signup_v2.getRuta() + "ana@example.com/1234_0.jpg";
        assertEquals(Collections.singletonList(path), ficha.nombresImg);
        // Sign-up also sets registrado to true and leaves the photo downloadable. Perfil opens
        // with accountID "1234".
        assertTrue(db.collection("Usuarios").document("ana@example.com").get().getResult().toObject(Usuario.class).getRegistrado());
        assertNotNull(FirebaseStorage.getInstance().getReference("images/" + path).getBytes(1 << 22).getResult());
        assertEquals(Perfil.class.getName(), next.getComponent().getClassName());
        assertEquals("1234", next.getStringExtra("accountID"));
    }

    @Test
    public void namesAreCheckedOnEachKeystroke() {
        // This stored Ficha makes the first case's name count as taken.
        storeFicha("otra@example.com", "Mercedes", 70, 1, Arrays.asList(18, 65));
        Signup_v2 activity = open(Signup_v2.class, "ana@example.com");
        ((RadioButton) activity.findViewById(R.id.rbGeneroM)).setChecked(true);
        Calendar born = Calendar.getInstance();
        born.add(Calendar.YEAR, -70);
        pickDate(activity, born);
        EditText name = activity.findViewById(R.id.etUsuario);
        // Each row is the typed text and its expected error, where null means valid. The names
        // with a dot or a comma get the invalid-name error, a four-letter name gets the length
        // error formatted with 5, and a free five-letter name passes.
        String[][] cases = {
                {"Mercedes", activity.getString(R.string.tvUsuarioExiste, "Mercedes")},
                {"www.ana", activity.getString(R.string.tvUsuarioError)},
                {"Ana,M", activity.getString(R.string.tvUsuarioError)},
                {"Anas", activity.getString(R.string.tvUsuarioLn, 5)},
                {"Anita", null}};
        for (String[] c : cases) {
            name.setText(c[0]);
            idle();
            assertEquals(c[0], c[1], name.getError() == null ? null : name.getError().toString());
            // estadoCampos index 0 tracks the name field. It and btnNext's clickability follow the
            // error, turning false whenever an error shows.
            assertEquals(c[0], c[1] == null, !activity.estadoCampos.get(0).equals(false));
            assertEquals(c[0], c[1] == null, activity.btnNext.isClickable());
        }
    }

    @Test
    public void grantingPermissionsWiresTheForm() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Signup_v2.class).putExtra("accountID", "1234");
        // Built without grantPermissions, the activity leaves btnNext with no listener until a
        // granted permission result is delivered.
        ActivityController<Signup_v2> controller = Robolectric.buildActivity(Signup_v2.class, intent).setup();
        assertFalse(controller.get().btnNext.hasOnClickListeners());
        grantPermissions();
        controller.get().onRequestPermissionsResult(550,
                shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions, new int[]{0, 0, 0});
        idle();
        assertTrue(controller.get().btnNext.hasOnClickListeners());
    }

    @Test
    public void underEighteenIsRefused() {
        Signup_v2 activity = open(Signup_v2.class, "ana@example.com");
        Calendar born = Calendar.getInstance();
        // A birth date seventeen years back is refused: the field stays empty, estadoCampos index
        // 2 turns false and an alert is showing.
        born.add(Calendar.YEAR, -17);
        pickDate(activity, born);
        assertEquals("", ((EditText) activity.findViewById(R.id.etSelectNacimiento)).getText().toString());
        assertFalse(activity.estadoCampos.get(2));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void ageRulesAtTheirEdges() throws Exception {
        Signup_v2 activity = open(Signup_v2.class, "ana@example.com");
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -18);
        // A birthday exactly 18 years ago passes and one a day later fails, so the eighteenth
        // birthday itself counts.
        assertTrue(activity.comprobarEdad(birthday));
        birthday.add(Calendar.DAY_OF_YEAR, 1);
        assertFalse(activity.comprobarEdad(birthday));

        // getRangoEdad is private, so it is called by reflection with the long that bornYearsAgo
        // returns.
        Method rango = Signup_v2.class.getDeclaredMethod("getRangoEdad", long.class);
        rango.setAccessible(true);
        // Born 27 years ago gives 32–99 and born 28 years ago gives 18–23, so the returned range
        // changes between those two ages.
        assertEquals(Arrays.asList(32, 99), rango.invoke(activity, bornYearsAgo(27)));
        assertEquals(Arrays.asList(18, 23), rango.invoke(activity, bornYearsAgo(28)));
    }
}
