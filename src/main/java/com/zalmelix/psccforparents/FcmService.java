/*
 * Handles incoming push messages and token refreshes. onMessageReceived takes Title, Message and
 * DateTime from the data payload, falls back to the notification block and then to empty text or
 * the current time, and saves them in the App.APP_INFO prefs. It then posts a high-priority
 * notification whose tap opens App with the same three extras. Each message gets a fresh id from
 * App.aiNotification, so earlier notifications and their pending intents stay separate. onNewToken
 * only records the new token.
 */
package com.zalmelix.psccforparents;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Receives push messages: stores the latest one in the AppInfo prefs (App.onResume then opens
 * FcmNotification) and posts a notification that opens App with the Title/Message/DateTime extras.
 */
public class FcmService extends FirebaseMessagingService {

    /**
     * Passed to the builder; on Android O and later it must match the channel created in
     * onMessageReceived.
     */
    public static final String CHANNEL_ID = "Notifications";

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Map<String, String> mData = remoteMessage.getData();
        RemoteMessage.Notification objNotification = remoteMessage.getNotification();

        String sTitle    = mData.get("Title");
        String sMessage  = mData.get("Message");
        String sDateTime = mData.get("DateTime");

        // Data fields take priority; a missing or empty one falls back to the notification's title
        // or body, and a null ends as "", so the prefs and extras never hold null.
        if ((sTitle == null || sTitle.equals("")) && objNotification != null) sTitle = objNotification.getTitle();
        if ((sMessage == null || sMessage.equals("")) && objNotification != null) sMessage = objNotification.getBody();
        if (sTitle == null) sTitle = "";
        if (sMessage == null) sMessage = "";
        // A missing date becomes the device's current local time as yyyy-MM-dd HH:mm:ss; Locale.US
        // keeps the digits ASCII whatever the device language.
        if (sDateTime == null || sDateTime.equals(""))
            sDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());

        // Only the latest message is kept, because each one overwrites the same three keys.
        SharedPreferences.Editor editor = getSharedPreferences(App.APP_INFO, MODE_PRIVATE).edit();
        editor.putString("NotificationTitle", sTitle);
        editor.putString("NotificationMessage", sMessage);
        editor.putString("NotificationDateTime", sDateTime);
        editor.commit();

        int iNotification = App.aiNotification.incrementAndGet();

        Intent intent = new Intent(this, App.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("Title", sTitle);
        intent.putExtra("Message", sMessage);
        intent.putExtra("DateTime", sDateTime);
        // The per-message request code keeps each PendingIntent distinct, so every notification
        // opens with its own extras; FLAG_IMMUTABLE is required when targeting Android 12 or
        // later.
        PendingIntent piOpen = PendingIntent.getActivity(this, iNotification, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager nManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Creating a channel that already exists does not reset the user's settings for it, so
        // doing it for every message is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            nManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_HIGH));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(sTitle)
                .setContentText(sMessage)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(sMessage))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(piOpen);

        nManager.notify(iNotification, builder.build());
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        // Kept in App's static field for the rest of the process; nothing is sent to the server
        // here.
        App.sTokenId = token;
    }
}
