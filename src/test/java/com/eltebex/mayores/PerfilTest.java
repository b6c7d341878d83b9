/*
 * Exercises Perfil's photo slots, its removal of likes and ignored profiles, and its age-range
 * controls, reading results from the stored Ficha and Firebase Storage. Views are reached by
 * position. Each slot's ImageView has the slot index as its id, and deleteLink pulls the delete
 * text out of the slot's row in llBloqueFotos. Native graphics mode makes pictures decode into
 * real bitmaps. A filled slot therefore shows a BitmapDrawable, while an empty one shows a
 * VectorDrawableCompat placeholder. Each action is followed by idle() before the Ficha is read
 * again.
 */
package com.eltebex.mayores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.firebase.storage.FirebaseStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PerfilTest extends AppTest {

    private static TextView deleteLink(Perfil activity, int slot) {
        // Child 0 of llBloqueFotos is not a slot row, so slot n is child n + 1. Within the row,
        // the second child is a LinearLayout whose second child is the delete link.
        LinearLayout row = (LinearLayout) activity.llBloqueFotos.getChildAt(slot + 1);
        return (TextView) ((LinearLayout) row.getChildAt(1)).getChildAt(1);
    }

    @Test
    public void photoSlotsShowAddAndDelete() throws Exception {
        // A per-run email keeps other tests' photos and Fichas out of this account's storage path.
        String email = "perfil" + System.nanoTime() + "@example.com";
        storeFicha(email, "Mercedes", 70, 1, Arrays.asList(18, 65));
        String first = "images/" + Signup_v2.getRuta() + email + "/1234_0.jpg";
        // Uploads a real PNG into slot 0 before opening, so the activity finds one existing photo.
        FirebaseStorage.getInstance().getReference(first).putBytes(Files.readAllBytes(new File(SignupTest.picture().getPath()).toPath()));
        Perfil activity = open(Perfil.class, email);
        assertTrue(((ImageView) activity.findViewById(0)).getDrawable() instanceof BitmapDrawable);
        assertTrue(((ImageView) activity.findViewById(1)).getDrawable() instanceof VectorDrawableCompat);
        // Only a filled slot shows its delete link.
        assertEquals(View.VISIBLE, deleteLink(activity, 0).getVisibility());
        assertEquals(View.GONE, deleteLink(activity, 1).getVisibility());

        // Clicking an empty slot starts the picker. The returned picture is uploaded as slot 1,
        // and its path, without the images/ prefix, is appended to nombresImg.
        activity.findViewById(1).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(SignupTest.picture()));
        idle();
        String second = Signup_v2.getRuta() + email + "/1234_1.jpg";
        assertEquals(Arrays.asList(Signup_v2.getRuta() + email + "/1234_0.jpg", second), ficha(email).nombresImg);
        assertTrue(((ImageView) activity.findViewById(1)).getDrawable() instanceof BitmapDrawable);
        // The uploaded second photo must be non-empty. 1 << 22 (4 MiB) is only the read limit.
        assertEquals(1, FirebaseStorage.getInstance().getReference("images/" + second).getBytes(1 << 22).getResult().length > 0 ? 1 : 0);

        // Deleting slot 1 removes its path and file and restores the placeholder. Adding again
        // reuses the name 1234_1.jpg, so the list matches its state before the delete.
        deleteLink(activity, 1).performClick();
        idle();
        assertEquals(Arrays.asList(Signup_v2.getRuta() + email + "/1234_0.jpg"), ficha(email).nombresImg);
        assertFalse(FirebaseStorage.getInstance().getReference("images/" + second).getBytes(1 << 22).isSuccessful());
        assertTrue(((ImageView) activity.findViewById(1)).getDrawable() instanceof VectorDrawableCompat);
        activity.findViewById(1).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(SignupTest.picture()));
        idle();
        assertEquals(Arrays.asList(Signup_v2.getRuta() + email + "/1234_0.jpg", second), ficha(email).nombresImg);

        // Deleting slot 0 leaves only the second path in nombresImg, removes the first file and
        // puts the placeholder back in view 0.
        deleteLink(activity, 0).performClick();
        idle();
        assertEquals(Arrays.asList(second), ficha(email).nombresImg);
        assertFalse(FirebaseStorage.getInstance().getReference(first).getBytes(1 << 22).isSuccessful());
        assertTrue(((ImageView) activity.findViewById(0)).getDrawable() instanceof VectorDrawableCompat);

        // With one photo left the delete is refused: the list is unchanged and tvInfo shows the
        // limit message.
        deleteLink(activity, 1).performClick();
        idle();
        assertEquals(Arrays.asList(second), ficha(email).nombresImg);
        assertEquals(activity.getString(R.string.tvEstadoLimite), ((TextView) activity.findViewById(R.id.tvInfo)).getText().toString());

        // Closing starts Buscar_v2 with the account email.
        activity.btnClose.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Buscar_v2.class.getName(), next.getComponent().getClassName());
        assertEquals(email, next.getStringExtra("emailAccount"));
    }

    @Test
    public void longPressRemovesLikesWhileRemovalsLast() {
        // removeLikesLeft is keyed by the current month from Calendar.MONTH, which is zero-based,
        // so January is "0".
        String month = Integer.toString(Calendar.getInstance().get(Calendar.MONTH));
        Ficha stored = storeFicha("ana@example.com", "Mercedes", 70, 1, Arrays.asList(18, 65));
        stored.likeOut.addAll(Arrays.asList("Lola", "Rosa"));
        stored.fichaIgnorada.add("Pepa");
        // One removal is left this month, so the first long press succeeds and uses it up, and the
        // second is refused.
        stored.removeLikesLeft.put(month, 1);
        db.collection("Fichas").document("ana@example.com").set(stored);
        Perfil activity = open(Perfil.class, "ana@example.com");
        // View 998 is the likes-out list. Child 0 is its heading and entries start at child 1, so
        // child 1 is the first like.
        LinearLayout likes = activity.findViewById(998);
        assertEquals(activity.getString(R.string.tvLikesOut), ((TextView) likes.getChildAt(0)).getText().toString());

        // Long-pressing the first entry removes it from likeOut and takes the month's count from 1
        // to 0. The status shows the removed name, the list heading and the remaining count.
        likes.getChildAt(1).performLongClick();
        idle();
        Ficha ficha = ficha("ana@example.com");
        assertEquals(Arrays.asList("Rosa"), ficha.likeOut);
        assertEquals(Integer.valueOf(0), ficha.removeLikesLeft.get(month));
        assertEquals(activity.getString(R.string.tvModificarLikesSuccess, "Lola", activity.getString(R.string.tvLikesOut), ficha.removeLikesLeft.get(month)),
                activity.tvEstadoModificar.getText().toString());

        ((LinearLayout) activity.findViewById(998)).getChildAt(1).performLongClick();
        idle();
        // With 0 left, the toast explains the limit and likeOut keeps its single entry.
        assertEquals(activity.getString(R.string.tvRemoveLikesLeftMsg), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Rosa"), ficha("ana@example.com").likeOut);

        ((LinearLayout) activity.findViewById(999)).getChildAt(1).performLongClick();
        // View 999 is the ignored list. Removing from it succeeds here while the month's count is
        // 0, so removeLikesLeft does not limit it.
        idle();
        assertTrue(ficha("ana@example.com").fichaIgnorada.isEmpty());
        assertEquals(activity.getString(R.string.tvModificarIgnoreSuccess, "Pepa", activity.getString(R.string.tvFichaIgnorada)),
                activity.tvEstadoModificar.getText().toString());
    }

    @Test
    public void ageRangeFollowsTheUsersAge() {
        // For this account btnMenor is hidden and etMin shows the stored minimum of 30.
        storeFicha("joven@example.com", "Lucia", 25, 1, Arrays.asList(30, 99));
        Perfil young = open(Perfil.class, "joven@example.com");
        assertEquals(View.GONE, young.btnMenor.getVisibility());
        assertEquals("30", young.etMin.getText().toString());

        storeFicha("mayor@example.com", "Carmen", 60, 1, Arrays.asList(18, 55));
        Perfil older = open(Perfil.class, "mayor@example.com");
        assertEquals(View.VISIBLE, older.btnMenor.getVisibility());
        assertEquals(View.VISIBLE, older.btnMayor.getVisibility());
        // btnMayor sets and stores the range 65–99. btnMenor then shows 55 as the maximum and sets
        // rangoSelect.
        older.btnMayor.performClick();
        idle();
        assertEquals("65", older.etMin.getText().toString());
        assertEquals(Arrays.asList(65, 99), ficha("mayor@example.com").rangoEdad);
        older.btnMenor.performClick();
        idle();
        assertEquals("55", older.etMax.getText().toString());
        assertTrue(ficha("mayor@example.com").rangoSelect);

        // After btnMenor the stored range is 18–55. Clearing the minimum leaves it as is, while
        // typing 20 stores 20–55 at once.
        older.etMin.setText("");
        idle();
        assertEquals(Arrays.asList(18, 55), ficha("mayor@example.com").rangoEdad);
        older.etMin.setText("20");
        idle();
        assertEquals(Arrays.asList(20, 55), ficha("mayor@example.com").rangoEdad);

        // A minimum above the maximum of 55 shows the third etAge message formatted with 55, and
        // 20–55 stays stored.
        older.etMin.setText("56");
        idle();
        String[] errors = older.getResources().getStringArray(R.array.etAge);
        assertEquals(String.format(errors[2], 55), older.etMin.getError().toString());
        assertEquals(Arrays.asList(20, 55), ficha("mayor@example.com").rangoEdad);
    }
}
