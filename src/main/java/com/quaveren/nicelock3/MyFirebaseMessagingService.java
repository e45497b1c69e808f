/*
 * Shows each incoming push message that carries a notification payload as a system notification,
 * and logs any new registration token. On Android 8.0 and later, every received message first
 * creates the "default" channel through setupChannels, which needs notificationManager fetched
 * beforehand. The builder then posts on that same channel id, so the two literals must stay equal.
 */
package com.quaveren.nicelock3;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    NotificationManager notificationManager;

    @Override
    public void onNewToken(@NonNull String s) {
        Log.e("Firebase New Token", s);
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one, so calling
            // this on every message keeps a single "default" channel.
            setupChannels();
        }

        // The id falls in 0 to 59999. notify() replaces a shown notification with the same id, so
        // random ids let successive messages stand side by side.
        int n = new Random().nextInt(60000);
        Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // getNotification() returns null for a data-only message, which has no title or text to
        // show.
        if (remoteMessage.getNotification() == null) {
            return;
        }
        // BigTextStyle lets a long body expand instead of being cut to one line.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "default")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(remoteMessage.getNotification().getTitle())
                .setContentText(remoteMessage.getNotification().getBody())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(remoteMessage.getNotification().getBody()))
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(this, R.color.colorNotif))
                .setSound(defaultSound);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(n, notificationBuilder.build());

    }

    /**
     * Only called on API 26 and later, where NotificationChannel exists; it skips creation when
     * notificationManager is null.
     */
    private void setupChannels(){
        String channelID = "default";
        CharSequence adminChannelName = "General";
        String adminChannelDescription = "Module updates and information about new features";

        NotificationChannel adminChannel;

        adminChannel = new NotificationChannel(channelID, adminChannelName, NotificationManager.IMPORTANCE_DEFAULT);
        adminChannel.setDescription(adminChannelDescription);
        adminChannel.enableLights(true);
        adminChannel.setLightColor(Color.BLUE);
        adminChannel.enableVibration(true);
        if (notificationManager != null){
            notificationManager.createNotificationChannel(adminChannel);
        }

    }
}
