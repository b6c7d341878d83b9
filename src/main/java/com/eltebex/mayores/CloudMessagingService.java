package com.eltebex.mayores;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * Servicio de receptor de mensajes en la nube para controlar notificaciones
 */
public class CloudMessagingService extends FirebaseMessagingService {
    /**
     * Both the foreground notification and every message notification use this channel ID, so they
     * share one channel and its settings.
     */
    String notificationChannelID = "148184";
    /**
     * Must stay distinct from the IDs 0 and 1 used in sendNotification, or a message notification
     * would replace the foreground one.
     */
    int notificationID = 148537;
    String emailAccount;
    FirebaseFirestore db;

    /**
     * The system creates services through this constructor, so emailAccount starts null and
     * updateTokenInDB takes the signed-in account's email.
     */
    public CloudMessagingService() {
    }

    public CloudMessagingService(String emailAccount) {
        this.emailAccount = emailAccount;
    }

    /**
     * Creación del canal de notificaciones para mostrar las notificaciones
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(notificationChannelID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);

            Notification notification = new NotificationCompat.Builder(this, notificationChannelID)
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setContentText(getResources().getString(R.string.notificationSystem))
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .build();

            // Only reached on API 26 and above; on older versions the service never enters the
            // foreground.
            startForeground(notificationID, notification);
        }
    }

    /**
     * Actualizar Token ID en Base de Datos
     */
    private void updateTokenInDB(String refreshedToken){
        // Only the tokenID field is sent, to the Fichas entry named by emailAccount.
        Map<String, Object> stringMap = new HashMap<>();
        stringMap.put("tokenID", refreshedToken);

        if(emailAccount == null && FirebaseAuth.getInstance().getCurrentUser() != null){
            emailAccount = FirebaseAuth.getInstance().getCurrentUser().getEmail();
        }
        if(emailAccount != null){
            db = FirebaseFirestore.getInstance();
            db.collection("Fichas")
            .document(emailAccount)
            .update(stringMap)
            .addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    task.isSuccessful();
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
    }

    /**
     * Método automático cuando se recibe un nuevo mensaje
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Only the keys id, title, body and extraData are read from this map; an empty map shows
        // nothing.
        if (!remoteMessage.getData().isEmpty()) {
            // An id of 2 maps to notification ID 1 and anything else to 0, so at most two of these
            // notifications are visible and each replaces the previous one with the same ID. A
            // missing or non-numeric id throws NumberFormatException.
            int background = Integer.parseInt(remoteMessage.getData().get("id")) == 2 ? 1 : 0;
            String title = remoteMessage.getData().get("title");
            String body = remoteMessage.getData().get("body");
            String extra = remoteMessage.getData().get("extraData");

            //Mostrar una notificación
            sendNotification(getApplicationContext(), background, title, body, extra);
        }
    }

    /**
     * Cambios en el requerimiento de token ID
     */
    @Override
    public void onNewToken(String refreshedToken){
        // If you want to send messages to this application instance or
        // manage this apps subscriptions on the server side, send the
        // FCM registration token to your app server.
        updateTokenInDB(refreshedToken);
    }

    /**
     * Método que envía una Notificación
     * @param panel identificador de la notificación
     */
    public void sendNotification(Context context, int panel, String titulo, String cuerpo, String extra){
        //titulo y cuerpo por defecto o por involucrado
        String titleText = "", messageText = "";

        // titulo is a key, not display text. An unknown key falls back to the accepted texts, and
        // a null key throws NullPointerException.
        switch(titulo){
            case "acceptedTitle":
                titleText = getResources().getString(R.string.tvAcceptedTitle);
                messageText = String.format(getResources().getString(R.string.tvAcceptedMessage), "");
                break;
            case "refusedTitle":
                titleText = getResources().getString(R.string.tvRefusedTitle);
                String extraText;
                // Any extraData other than "1" selects the second reason; a null extraData throws
                // NullPointerException.
                if(extra.equals("1"))
                    extraText = getResources().getStringArray(R.array.refusedReasons)[0];
                else extraText = getResources().getStringArray(R.array.refusedReasons)[1];

                messageText = String.format(getResources().getString(R.string.tvRefusedMessage), extraText);
                break;
            case "matchTitle":
                titleText = getResources().getString(R.string.tvMatchTitle);
                // extraData must hold an integer here; for example, "3" is formatted into the
                // message as 3.
                messageText = String.format(getResources().getString(R.string.tvMatchMessage), Integer.parseInt(extra));
                break;
            default:
                titleText = getResources().getString(R.string.tvAcceptedTitle);
                messageText = String.format(getResources().getString(R.string.tvAcceptedMessage), "");
        }

        //Mostrar una notificación
        Intent intentPanel = new Intent(context, Buscar_v2.class);
        //Se abre en una tarea nueva, eliminando la tarea anterior
        intentPanel.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intentPanel, 0);
        // Prioridad por defecto y se cierra al pulsarla
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationChannelID)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentTitle(titleText)
                .setContentText(messageText)
                .setPriority(0)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // while we are at it, set up the notification channel first
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // Registering an existing channel ID again keeps the importance that was set the first
            // time.
            NotificationChannel channel = new NotificationChannel(notificationChannelID,
                    getResources().getString(R.string.channel_name), NotificationManager.IMPORTANCE_DEFAULT);

            mNotificationManager.createNotificationChannel(channel);
        }
        mNotificationManager.notify(panel, builder.build());
    }
}
