/*
 * Receives Firebase Cloud Messaging pushes, pulls a title, body and optional target object out of
 * the JSON held under the message's data key, and posts a high-priority system notification unless
 * the user has turned pushes off in shared preferences. Tapping the notification opens
 * PushNotificationsHandlingActivity with the object id and type as extras. The notification
 * channel is set up just before each post, and refreshed FCM tokens are handed to Parse so pushes
 * keep reaching this device.
 */
package com.drabeza.powfolio.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.screens.PushNotificationsHandlingActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.parse.fcm.ParseFCM;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class FBMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FBMessagingService";
    /**
     * Id of the one channel every notification here is posted to; initChannels creates it on
     * Android O and later.
     */
    private static final String CHANNEL_ID = "graphite";
    /**
     * All notifications share this group key so the system can bundle them.
     */
    private static final String GROUP_KEY = "com.drabeza.powfolio.NOTIFICATIONS";
    public static final String INTENT_FILTER = "FCM_PARSE";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, remoteMessage.toString());

        try {
            // Only the data payload is read; a message without a data entry is treated like
            // malformed JSON and just logged.
            String data = remoteMessage.getData().get("data");
            if (data == null) {
                throw new JSONException("No data in message");
            }
            JSONObject json = new JSONObject(data);
            String title = "";
            String message = "";
            String objectId = "";
            String objectType = "";
            // A message object supplies both title and body; otherwise a bare alert string gets a
            // fixed title. With neither, both stay empty and nothing is shown.
            if (json.has("message")) {
                JSONObject message_block = json.getJSONObject("message");
                title = message_block.getString("title");
                message = message_block.getString("body");
            } else if (json.has("alert")) {
                title = "Graphite";
                message = json.getString("alert");
            }

            // The target is taken only when both keys are present, so the extras are either both
            // set or both empty strings.
            if (json.has("objectType") && json.has("objectId")) {
                objectType = json.getString("objectType");
                objectId = json.getString("objectId");
            }

            if(allowPushNotifications() && title.length() > 0 && message.length() > 0){
                displayNotification(title, message, objectId, objectType);
            }

        } catch (JSONException e) {
            Log.d(TAG, "Error: " + e.getLocalizedMessage());
        }
    }

    private void displayNotification(String title, String message, String objectId, String objectType) {

        Intent notificationIntent = new Intent(getApplicationContext(), PushNotificationsHandlingActivity.class);
        // CLEAR_TOP reuses an existing instance of the activity and finishes the activities above
        // it.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("objectId", objectId);
        notificationIntent.putExtra("objectType", objectType);
        // A random id keeps each notification separate instead of replacing the previous one,
        // though two ids can collide. It is also the request code, so each notification gets its
        // own PendingIntent.
        int notificationId = new Random().nextInt();
        // FLAG_ONE_SHOT lets this PendingIntent be used only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), notificationId,
                notificationIntent, PendingIntent.FLAG_ONE_SHOT);

        // Runs before every notification; creating a channel whose id already exists does not add
        // a second one.
        initChannels(getApplicationContext());
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                        .setSmallIcon(R.drawable.icon_notification)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setAutoCancel(true)
                        .setSound(notificationSound)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setContentIntent(pendingIntent)
                        .setGroup(GROUP_KEY);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        notificationManager.notify(notificationId, mBuilder.build());
    }

    private void initChannels(Context context) {
        // Channels exist only from Android O; older versions rely on the builder's priority
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                "Graphite",
                NotificationManager.IMPORTANCE_HIGH);

        channel.setShowBadge(true);
        channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        final NotificationManager notificationManager =
                context.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    private Boolean allowPushNotifications() {
        SharedPreferences prefs = getSharedPreferences(Constants.getSharedPreferences("GraphiteGeneralStuff"), Context.MODE_PRIVATE);
        // Pushes count as allowed when the key has never been written.
        boolean allow = prefs.getBoolean("allowPush", true);
        return allow;
    }

    @Override
    public void onNewToken(String token) {
        // Registers the new token with Parse so the server can keep sending pushes to this device.
        ParseFCM.register(token);
        Log.d(TAG, "Refreshed token: " + token);
    }
}
