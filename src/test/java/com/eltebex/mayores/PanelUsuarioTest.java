/*
 * Tests PanelUsuario on seeded Fichas: the notices and counters it shows, how its location button
 * fills a missing place, and where its links lead. HostGeocoder is installed, so every Geocoder
 * returns the place set with HostGeocoder.place. The GPS fix is set on the shadow LocationManager.
 * Each test stores a Ficha, opens the panel for that account, clicks a view and calls idle(), then
 * reads the stored Ficha back.
 */
package com.eltebex.mayores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.storage.FirebaseStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGeocoder.class)
public class PanelUsuarioTest extends AppTest {
    private static final String YO = "yo@example.com";

    private static String text(PanelUsuario activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void panelShowsNoticesAndStatsAndDeletesTheAccount() throws Exception {
        Ficha yo = storeFicha(YO, "Carmen", 65, 1, Arrays.asList(60, 80));
        // The view count is changed after storeFicha and written again, so the panel reads 7 from
        // the store.
        yo.viewsFicha = 7;
        db.collection("Fichas").document(YO).set(yo);
        // A second stored Ficha. With both present, tvLastPosTexto is expected to read 2.
        storeFicha("otra@example.com", "Pilar", 65, 1, Arrays.asList(60, 80));
        // Photos live at images/ + getRuta() + email + "/1234_<slot>.jpg". 1234 matches the
        // accountID the panel passes on, as the close test shows. The bytes are uploaded so
        // deleting the account has a file to remove.
        String photo = "images/" + Signup_v2.getRuta() + YO + "/1234_0.jpg";
        FirebaseStorage.getInstance().getReference(photo).putBytes(new byte[]{1, 2, 3});
        PanelUsuario activity = open(PanelUsuario.class, YO);
        // A complete Ficha hides both the missing-location row and the notices text.
        assertEquals(View.GONE, activity.findViewById(R.id.llNoUbication).getVisibility());
        assertEquals(View.GONE, activity.tvAvisos.getVisibility());
        assertEquals("2", text(activity, R.id.tvLastPosTexto));
        assertEquals("7", text(activity, R.id.tvViewsTexto));

        activity.tvEliminarCuenta.performClick();
        // Confirming the dialog deletes the Ficha and sets the Usuarios entry to unregistered. It
        // also removes the stored photo, shows the success toast and finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(ficha(YO));
        assertFalse(db.collection("Usuarios").document(YO).get().getResult().toObject(Usuario.class).getRegistrado());
        // getBytes on a removed file fails, so a false isSuccessful shows the photo is gone.
        assertFalse(FirebaseStorage.getInstance().getReference(photo).getBytes(100).isSuccessful());
        assertEquals(activity.getString(R.string.tvEliminarSuccess), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void incompleteFichaShowsNoticesAndLocationFillsThem() {
        Ficha yo = storeFicha(YO, "Carmen", 65, 1, Arrays.asList(60, 80));
        // Zero coordinates, a null place and estadoFicha 0 give the plural notice with a count of
        // 2.
        yo.latitud = 0;
        yo.longitud = 0;
        yo.ubicacion = null;
        yo.estadoFicha = 0;
        db.collection("Fichas").document(YO).set(yo);
        PanelUsuario activity = open(PanelUsuario.class, YO);
        assertEquals(activity.getString(R.string.tvHowToAvisos, 2), activity.tvAvisos.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llNoUbication).getVisibility());
        assertEquals(activity.getString(R.string.tvNoUbication), text(activity, R.id.tvNoUbication));

        // No last known location is set yet, so the button's attempt fails and the row shows the
        // location error.
        activity.btnNoUbication.performClick();
        idle();
        assertEquals(activity.getString(R.string.tvEstadoUbicacionError), text(activity, R.id.tvNoUbication));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.4);
        fix.setLongitude(-6.0);
        // Gives GPS a fix and the geocoder a place. The next click stores the place as area
        // followed by the country in parentheses, "Sevilla (España)", together with the fix's
        // coordinates.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        HostGeocoder.place("Sevilla", "España");
        activity.btnNoUbication.performClick();
        idle();
        Ficha ficha = ficha(YO);
        assertEquals("Sevilla (España)", ficha.ubicacion);
        assertEquals(37.4, ficha.latitud, 0.001);
        assertEquals(activity.getString(R.string.tvEstadoUbicacion, "Sevilla (España)"), ShadowToast.getTextOfLatestToast());
        // After a successful fill the button is hidden and the notice drops to the singular text
        // with a count of 1.
        assertFalse(activity.btnNoUbication.isShown());
        assertEquals(activity.getString(R.string.tvHowToAviso, 1), activity.tvAvisos.getText().toString());
    }

    @Test
    public void panelOpensProfileAndClosesToBrowse() {
        storeFicha(YO, "Carmen", 65, 1, Arrays.asList(60, 80));
        PanelUsuario activity = open(PanelUsuario.class, YO);
        // The profile link starts Perfil with the account email. The close button starts Buscar_v2
        // with accountID "1234" and finishes the panel.
        activity.tvModificarPerfil.performClick();
        Intent perfil = shadowOf(activity).getNextStartedActivity();
        assertEquals(Perfil.class.getName(), perfil.getComponent().getClassName());
        assertEquals(YO, perfil.getStringExtra("emailAccount"));
        activity.findViewById(R.id.btnClose).performClick();
        Intent buscar = shadowOf(activity).getNextStartedActivity();
        assertEquals(Buscar_v2.class.getName(), buscar.getComponent().getClassName());
        assertEquals("1234", buscar.getStringExtra("accountID"));
        assertTrue(activity.isFinishing());
    }
}
