/*
 * Checks how CloudMessagingService turns push data into notifications and how it stores a
 * refreshed token. deliver starts the service with the message's extras and checks that it first
 * posts a foreground notification titled with the app name. It then returns the notification
 * posted under the id the caller names. The token test runs the service twice: once built for a
 * named account, and once built with no account after a Firebase sign-in. Each time it reads the
 * stored Ficha back.
 */
package com.eltebex.mayores;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CloudMessagingServiceTest extends AppTest {

    /** Delivers a push message as the system does: it starts the service with the data as extras. */
    private static Notification deliver(String id, String title, String extraData, int notificationId) {
        // The action string is the one Firebase Messaging's service answers. body is always empty
        // here, so each expected text depends only on title and extraData.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("id", id).putExtra("title", title).putExtra("body", "").putExtra("extraData", extraData);
        ServiceController<CloudMessagingService> service = Robolectric.buildService(CloudMessagingService.class, message);
        // Runs onCreate and then onStartCommand with flags 0 and start id 1, so the service
        // handles the intent given to buildService.
        service.create().startCommand(0, 1);
        // Every delivery must put the service in the foreground with an app-named notification
        // before the per-message notification is read.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name),
                shadowOf(service.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The caller chooses which id to read. The test reads 0 for the accepted and refused kinds
        // and 1 for a match.
        return shadowOf(manager).getNotification(notificationId);
    }

    /**
     * The title is passed as a string resource id and resolved here. The text is compared as an
     * already formatted string, so the caller must format it with the arguments it expects the
     * service to use.
     */
    private static void assertShows(Notification notification, int title, String text) {
        assertEquals(RuntimeEnvironment.getApplication().getString(title), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void eachMessageKindPostsItsNotification() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // The reasons array is zero-based while extraData counts from one: extraData "1" expects
        // reasons[0] and "2" expects reasons[1].
        String[] reasons = app.getResources().getStringArray(R.array.refusedReasons);
        assertShows(deliver("1", "acceptedTitle", "", 0), R.string.tvAcceptedTitle, app.getString(R.string.tvAcceptedMessage, ""));
        assertShows(deliver("1", "refusedTitle", "1", 0), R.string.tvRefusedTitle, app.getString(R.string.tvRefusedMessage, reasons[0]));
        assertShows(deliver("1", "refusedTitle", "2", 0), R.string.tvRefusedTitle, app.getString(R.string.tvRefusedMessage, reasons[1]));
        // An unrecognised title falls back to the accepted notification with an empty argument.
        assertShows(deliver("1", "otro", "", 0), R.string.tvAcceptedTitle, app.getString(R.string.tvAcceptedMessage, ""));

        Notification match = deliver("2", "matchTitle", "3", 1);
        assertShows(match, R.string.tvMatchTitle, app.getString(R.string.tvMatchMessage, 3));
        // The match notification's tap intent is read back from its PendingIntent and must open
        // Buscar_v2.
        Intent tap = shadowOf(match.contentIntent).getSavedIntent();
        assertEquals(Buscar_v2.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void newTokenIsStoredOnTheAccountsFicha() {
        storeFicha("yo@example.com", "Antonio", 70, 0, java.util.Arrays.asList(60, 80));
        // Building the service with the account's email lets onNewToken write the token with no
        // signed-in user.
        new CloudMessagingService("yo@example.com").onNewToken("token-1");
        assertEquals("token-1", ficha("yo@example.com").tokenID);

        Intent account = new Intent().putExtra("id", "1").putExtra("email", "yo@example.com").putExtra("displayName", "Antonio");
        // Signs in to Firebase with the ID token of an account built from these extras. The
        // service built without an account then still updates this account's Ficha, as the next
        // assertion shows.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(GoogleSignIn.getSignedInAccountFromIntent(account).getResult().getIdToken(), null));
        Robolectric.buildService(CloudMessagingService.class).create().get().onNewToken("token-2");
        assertEquals("token-2", ficha("yo@example.com").tokenID);
    }
}
