/*
 * Robolectric tests that drive the search screen against the test document store. Each test stores
 * fichas with the base class helpers, opens Buscar_v2 as the device user, clicks Like or Next, and
 * then checks the stored lists, the toasts and the card list that the static adapter holds. They
 * cover which cards are shown and in what order, the missing-list cases, the tutorials, the match
 * dialog, and the countdown that deletes a refused ficha. A final test covers the age and
 * sample-size helpers, which run without the screen.
 */
package com.eltebex.mayores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Graphics run natively, so the uploaded picture is decoded as a real image and the drawable
 * checks have pixels to load.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BuscarTest extends AppTest {
    private static final String YO = "yo@example.com";
    /**
     * Calendar.MONTH counts from zero, and storeFicha fills the keys "0" to "11", so this key
     * always has an entry; in March it is "2".
     */
    private final String month = Integer.toString(Calendar.getInstance().get(Calendar.MONTH));

    /** The device user (a man of 70 looking for 60 to 80) and the women he may see. */
    private Ficha storeCards() throws Exception {
        // The device user has genero 0, so the tests expect only genero 1 fichas inside 60 to 80,
        // and not already ignored or liked, to be shown.
        Ficha yo = storeFicha(YO, "Antonio", 70, 0, Arrays.asList(60, 80));
        storeFicha("a@example.com", "Amparo", 65, 1, Arrays.asList(60, 80));
        storeFicha("b@example.com", "Begona", 65, 1, Arrays.asList(60, 80));
        storeFicha("c@example.com", "Concha", 80, 1, Arrays.asList(60, 80));
        // Dolores, at 81, is just outside the range, while Concha, at 80, is expected to be shown,
        // so the tests treat the upper bound as inclusive.
        storeFicha("d@example.com", "Dolores", 81, 1, Arrays.asList(60, 80));
        storeFicha("e@example.com", "Emilio", 65, 0, Arrays.asList(60, 80));
        Ficha f = storeFicha("f@example.com", "Felisa", 65, 1, Arrays.asList(60, 80));
        // Felisa is stored again with estadoFicha 0, and the tests expect her card to be left out.
        f.estadoFicha = 0;
        db.collection("Fichas").document("f@example.com").set(f);
        storeFicha("g@example.com", "Gloria", 65, 1, Arrays.asList(60, 80));
        storeFicha("h@example.com", "Herminia", 65, 1, Arrays.asList(60, 80));
        // The device ficha is changed and written again, because storeFicha has already stored it:
        // Gloria counts as ignored and Herminia as liked.
        yo.fichaIgnorada.add("Gloria");
        yo.likeOut.add("Herminia");
        db.collection("Fichas").document(YO).set(yo);
        // The photo path matches the one storeFicha puts in Begona's ficha, and Begona is the only
        // one with an uploaded picture.
        String photo = "images/" + Signup_v2.getRuta() + "b@example.com/1234_0.jpg";
        FirebaseStorage.getInstance().getReference(photo).putBytes(Files.readAllBytes(new File(SignupTest.picture().getPath()).toPath()));
        return yo;
    }

    /**
     * When the flags are set, both tutorial dialogs are skipped, so a Like or Next click acts at
     * once.
     */
    private Buscar_v2 open(boolean tutorialsSeen) {
        if (tutorialsSeen) {
            RuntimeEnvironment.getApplication().getSharedPreferences("preferencias", Context.MODE_PRIVATE).edit()
                    .putBoolean("likeTutorial", true).putBoolean("rejectTutorial", true).apply();
        }
        return open(Buscar_v2.class, YO);
    }

    private static List<String> cards() {
        List<String> names = new ArrayList<>();
        // The names come from the adapter's static list, which is the list the screen has loaded
        // last.
        for (Ficha ficha : Buscar_v2.mBuscarPagerAdapter.listFichas) {
            names.add(ficha.nombreUsuario);
        }
        return names;
    }

    private static String shownCard(Buscar_v2 activity) {
        return ((TextView) activity.findViewById(R.id.tvDatosUsuario)).getText().toString();
    }

    @Test
    public void browseShowsTheRightCardsInOrder() throws Exception {
        storeCards();
        Buscar_v2 activity = open(true);
        // Dolores falls outside the range, Emilio has the device's genero, Felisa is inactive,
        // Gloria is ignored and Herminia is already liked, which leaves these three, in this
        // order.
        assertEquals(Arrays.asList("Begona", "Amparo", "Concha"), cards());
        assertEquals(activity.getString(R.string.tvDatosFichav2, "Begona", 65), shownCard(activity));
        assertNotNull(((ImageView) activity.findViewById(R.id.ivFotografia)).getDrawable());
        // Only the card on show gets a view counted, so Amparo, next in line, still has 0.
        assertTrue(ficha("b@example.com").viewsFicha > 0);
        assertEquals(0, ficha("a@example.com").viewsFicha);
        Ficha yo = ficha(YO);
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), yo.tokenID);
        // Opening the screen stores the messaging token and a newer lastLoggedIn than the
        // timestamp written when the fichas were stored.
        assertTrue((Long) yo.lastLoggedIn > (Long) ficha("h@example.com").lastLoggedIn);
    }

    @Test
    public void browseWithNoCardLeftShowsNoResults() throws Exception {
        storeFicha(YO, "Antonio", 70, 0, Arrays.asList(60, 80));
        // The only other ficha is out of range, so the screen shows the no-results text with the
        // device user's city.
        storeFicha("d@example.com", "Dolores", 81, 1, Arrays.asList(60, 80));
        Buscar_v2 activity = open(true);
        TextView noResults = activity.findViewById(R.id.tvNoResults);
        assertEquals(View.VISIBLE, noResults.getVisibility());
        assertEquals(activity.getString(R.string.tvNoResults, "Madrid (España)"), noResults.getText().toString());
    }

    @Test
    public void likeTakesOneAndReloadsWithoutTheCard() throws Exception {
        storeCards();
        Buscar_v2 activity = open(true);
        activity.findViewById(R.id.llBtnLike).performClick();
        idle();
        // Each month starts with 30 likes; one like leaves 29 stored, and the toast is checked
        // against that stored count.
        assertEquals(Integer.valueOf(29), ficha(YO).likesLeft.get(month));
        assertTrue(ficha("b@example.com").likeIn.contains("Antonio"));
        assertTrue(ficha(YO).likeOut.contains("Begona"));
        assertEquals(activity.getString(R.string.tvLikeFicha, "Begona", ficha(YO).likesLeft.get(month)), ShadowToast.getTextOfLatestToast());
        // The liked card drops out of the reloaded list, and the next card, Amparo, is shown.
        assertEquals(Arrays.asList("Amparo", "Concha"), cards());
        assertEquals(activity.getString(R.string.tvDatosFichav2, "Amparo", 65), shownCard(activity));

        Ficha yo = ficha(YO);
        // With no likes left this month, a Like only shows the no-likes message and stores nothing
        // on Amparo's ficha.
        yo.likesLeft.put(month, 0);
        db.collection("Fichas").document(YO).set(yo);
        idle();
        activity.findViewById(R.id.llBtnLike).performClick();
        idle();
        assertEquals(activity.getString(R.string.tvLikesLeftMsg), ShadowToast.getTextOfLatestToast());
        assertFalse(ficha("a@example.com").likeIn.contains("Antonio"));
    }

    @Test
    public void nextIgnoresTheCard() throws Exception {
        storeCards();
        Buscar_v2 activity = open(true);
        activity.findViewById(R.id.llBtnNext).performClick();
        idle();
        // Next adds the shown name to fichaIgnorada through IgnoreFichaListener and reloads
        // without that card.
        assertTrue(ficha(YO).fichaIgnorada.contains("Begona"));
        assertEquals(activity.getString(R.string.tvIgnoreFicha, "Begona"), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Amparo", "Concha"), cards());
        assertEquals(activity.getString(R.string.tvDatosFichav2, "Amparo", 65), shownCard(activity));
    }

    @Test
    public void missingListsAndRangeStillBrowseLikeAndNext() throws Exception {
        Ficha yo = storeCards();
        // With no fichaIgnorada Gloria comes back, and with an empty rangoEdad Dolores does too,
        // while Herminia stays out because likeOut still holds her.
        yo.fichaIgnorada = null;
        yo.likeIn = null;
        yo.rangoEdad = new ArrayList<>();
        db.collection("Fichas").document(YO).set(yo);
        Buscar_v2 activity = open(true);
        assertEquals(Arrays.asList("Gloria", "Begona", "Amparo", "Concha", "Dolores"), cards());

        // Gloria is now first, so she is the one liked; her likeIn list is read from her own
        // ficha.
        activity.findViewById(R.id.llBtnLike).performClick();
        idle();
        assertTrue(ficha("g@example.com").likeIn.contains("Antonio"));
        assertTrue(ficha(YO).likeOut.contains("Gloria"));

        yo = ficha(YO);
        yo.likeOut = null;
        // An empty, not null, fichaIgnorada gains the name because likeOut is null, so exactly one
        // entry is stored.
        yo.fichaIgnorada = new ArrayList<>();
        db.collection("Fichas").document(YO).set(yo);
        idle();
        activity.findViewById(R.id.llBtnNext).performClick();
        idle();
        assertEquals(1, ficha(YO).fichaIgnorada.size());
    }

    @Test
    public void tutorialShowsUntilTicked() throws Exception {
        storeCards();
        Buscar_v2 activity = open(false);
        // Without the flags, the first Like opens the tutorial, whose text mentions "derecha", and
        // stores nothing until Aceptar is pressed.
        activity.findViewById(R.id.llBtnLike).performClick();
        idle();
        AlertDialog tutorial = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) tutorial.findViewById(R.id.tvScrollBody)).getText().toString().contains("derecha"));
        assertFalse(ficha("b@example.com").likeIn.contains("Antonio"));
        tutorial.findViewById(R.id.btnAceptar).performClick();
        idle();
        assertTrue(ficha("b@example.com").likeIn.contains("Antonio"));

        // Next opens its own tutorial, with "izquierda"; ticking the box and closing it stops the
        // dialog from coming back, so the following click ignores Amparo straight away.
        activity.findViewById(R.id.llBtnNext).performClick();
        idle();
        AlertDialog next = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(tutorial, next);
        assertTrue(((TextView) next.findViewById(R.id.tvScrollBody)).getText().toString().contains("izquierda"));
        next.findViewById(R.id.cbDontShow).performClick();
        next.findViewById(R.id.btnClose).performClick();
        activity.findViewById(R.id.llBtnNext).performClick();
        idle();
        assertSame(next, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ficha(YO).fichaIgnorada.contains("Amparo"));
    }

    @Test
    public void mutualLikeShowsMatchAndOpensOneConversation() throws Exception {
        Ficha yo = storeCards();
        // Begona is in both likeOut and likeIn, which is expected to count as a mutual like when
        // the screen opens.
        yo.likeOut.add("Begona");
        yo.likeIn.add("Begona");
        db.collection("Fichas").document(YO).set(yo);
        Buscar_v2 activity = open(true);
        // The conversation is written asynchronously, so the looper runs for up to five seconds
        // until conversacionID appears.
        idleUntil(() -> ficha(YO).conversacionID != null, 50);
        AlertDialog match = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.tvTextoMatch, "Begona", 65), ((TextView) match.findViewById(R.id.tvTextoMatch)).getText().toString());
        assertEquals(View.VISIBLE, match.findViewById(R.id.ivMatch).getVisibility());
        assertNotNull(((ImageView) match.findViewById(R.id.ivMatch)).getDrawable());
        assertEquals(View.GONE, match.findViewById(R.id.tvErrorImg).getVisibility());
        Ficha mine = ficha(YO), hers = ficha("b@example.com");
        assertEquals(Arrays.asList("Begona"), mine.listaNotificados);
        // Both fichas are expected to hold the same single conversation, each listing the other's
        // name as contacted.
        assertEquals(1, mine.conversacionID.size());
        assertEquals(mine.conversacionID, hers.conversacionID);
        assertEquals(Arrays.asList("Begona"), mine.fichaContactada);
        assertEquals(Arrays.asList("Antonio"), hers.fichaContactada);
        TextView conversaciones = activity.findViewById(R.id.tvConversacionesActivas);
        assertEquals(activity.getString(R.string.tvAvisoConversacion, 1), conversaciones.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.tvPendingContactos).getVisibility());

        match.findViewById(R.id.btnChat).performClick();
        assertEquals(Chat.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.tvPanelUsuario).performClick();
        assertEquals(PanelUsuario.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedFichaCountsDownThenIsDeleted() throws Exception {
        Ficha yo = storeFicha(YO, "Antonio", 70, 0, Arrays.asList(60, 80));
        // estadoFicha 2 is used with refusedReason 1, and the text is checked against the first
        // entry of refusedReasons.
        yo.estadoFicha = 2;
        yo.refusedReason = 1;
        db.collection("Fichas").document(YO).set(yo);
        grantPermissions();
        // This intent carries only the email extra, so it is built here instead of through open.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Buscar_v2.class).putExtra("emailAccount", YO);
        Buscar_v2 activity = Robolectric.buildActivity(Buscar_v2.class, intent).setup().get();
        // The countdown is shortened before the looper runs, so the deletion happens within the
        // ten-second wait below.
        activity.countdownTimer = 2;
        idle();
        String reason = activity.getResources().getStringArray(R.array.refusedReasons)[0];
        assertTrue(((TextView) activity.findViewById(R.id.tvNoResults)).getText().toString().contains(reason));
        idleUntil(() -> ficha(YO) == null, 100);
        assertNull(ficha(YO));
        // After the ficha is deleted, the account is marked as unregistered and sign-up is started
        // again.
        assertFalse(db.collection("Usuarios").document(YO).get().getResult().toObject(Usuario.class).getRegistrado());
        assertEquals(Signup_v2.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void agesAndSampleSizes() {
        Buscar_v2 buscar = new Buscar_v2();
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -66);
        // Someone born 66 years ago today is 66; a birth date one day later has not reached its
        // birthday, so the age is 65.
        assertEquals(66, buscar.fechaToEdad(birthday));
        birthday.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(65, buscar.fechaToEdad(birthday));

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 1600;
        options.outHeight = 1200;
        // A 1600 by 1200 image asked for at 200 by 200 is expected to use a sample size of 4, and
        // one asked for at its own size is not scaled, giving 1.
        assertEquals(4, Buscar_v2.calculateInSampleSize(options, 200, 200));
        assertEquals(1, Buscar_v2.calculateInSampleSize(options, 1600, 1200));
    }
}
