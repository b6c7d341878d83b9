package com.eltebex.mayores;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** What the tests share: a fresh document store, granted permissions and stored fichas. */
public abstract class AppTest {
    protected FirebaseFirestore db;

    @Before
    public void freshStore() throws Exception {
        Field instance = FirebaseFirestore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        db = FirebaseFirestore.getInstance();
    }

    protected static void grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Opens an activity of the app with the three account extras, as the app opens its screens. */
    protected static <T extends Activity> T open(Class<T> type, String email) {
        grantPermissions();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type)
                .putExtra("emailAccount", email).putExtra("nombreAccount", "Ana").putExtra("accountID", "1234");
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, for at most the given tenths of a second. */
    protected static void idleUntil(BooleanSupplier done, int tenths) throws InterruptedException {
        for (int i = 0; i < tenths && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle();
        }
    }

    /** Birth date in millis of someone who turned the given age a month ago. */
    protected static long bornYearsAgo(int years) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -years);
        c.add(Calendar.MONTH, -1);
        return c.getTimeInMillis();
    }

    /** The stored ficha of this email, or null. */
    protected Ficha ficha(String email) {
        return db.collection("Fichas").document(email).get().getResult().toObject(Ficha.class);
    }

    /** Stores an active ficha as sign-up writes it, with the given age range. */
    protected Ficha storeFicha(String email, String name, int age, int genero, List<Integer> rango) {
        Map<String, Integer> likes = new HashMap<>(), removes = new HashMap<>();
        for (int i = 0; i < 12; i++) {
            likes.put(Integer.toString(i), 30);
            removes.put(Integer.toString(i), 15);
        }
        Ficha ficha = new Ficha(email, name, bornYearsAgo(age), genero, 40.4, -3.7, "Madrid (España)",
                new ArrayList<>(Arrays.asList(Signup_v2.getRuta() + email + "/1234_0.jpg")), 1, likes, removes,
                rango, null, null, null, null, null, FieldValue.serverTimestamp());
        db.collection("Fichas").document(email).set(ficha);
        db.collection("Usuarios").document(email).set(new Usuario(email, "1234", true));
        return ficha;
    }
}
