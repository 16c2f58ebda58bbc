/*
 * Turns the string entries of its WorkManager input into a posted system notification. The
 * exception is when appConfig.json asks to hold notifications while the app is in the foreground
 * and the app is there: then the parsed notification_data goes to NotificationRepository and
 * nothing is posted. The posting path registers a high-importance channel named after channel_id
 * and adds a raw sound resource and a downloaded big picture when they resolve. A tap opens the
 * launch activity with deepLink and the unparsed notification_data. loadPicture does blocking I/O,
 * which doWork can afford because WorkManager runs it off the main thread.
 */
package com.evrodex.feature_fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the notification that FirebaseNotificationService hands on. When appConfig.json disables
 * notifications in the foreground and the app is there, the notification_data goes to
 * NotificationRepository instead.
 */
public final class NotificationWorker extends Worker {
    /**
     * Used as both the channel id and the channel name when the input has no channel_id.
     */
    private static final String DEFAULT_CHANNEL_ID = "default";

    public NotificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Both exits return success, so WorkManager does not retry a notification once it is posted or
     * handed to the repository.
     */
    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        Data data = getInputData();
        String notificationData = data.getString("notification_data");
        try {
            // The catch below also covers parsing notificationData, so malformed notification_data
            // while in the foreground also falls through to posting.
            if (FirebaseNotificationService.checkDisableNotificationInForeground(context)
                    && FirebaseNotificationService.isAppInForeground(context)) {
                NotificationRepository.INSTANCE.notify(new JSONObject(notificationData));
                return Result.success();
            }
        } catch (JSONException e) {
            // A malformed config is logged, and the notification is posted.
            e.printStackTrace();
        }

        String packageName = context.getPackageName();
        String channelId = data.getString("channel_id");
        if (channelId == null) {
            channelId = DEFAULT_CHANNEL_ID;
        }
        // The channel is recreated on every run. For an id that already exists, Android keeps the
        // channel's first sound and importance, so sound_name changes the channel's sound only
        // when that id is new.
        NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH);
        // getIdentifier looks the icon up by name, so the app must ship a drawable called
        // notification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(context.getResources().getIdentifier("notification", "drawable", packageName))
                .setContentTitle(data.getString("title"))
                .setContentText(data.getString("body"))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);

        String soundName = data.getString("sound_name");
        // getIdentifier returns 0 for an unknown name such as "no_such_sound", so a missing or
        // unknown sound leaves the channel's default sound in place.
        int soundId = soundName == null ? 0 : context.getResources().getIdentifier(soundName, "raw", packageName);
        if (soundId != 0) {
            Uri sound = Uri.parse("android.resource://" + packageName + "/" + soundId);
            channel.setSound(sound, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            builder.setSound(sound);
        }

        Bitmap picture = loadPicture(data.getString("imageUrl"));
        if (picture != null) {
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(picture));
        }

        // A tap opens the app's launch activity with the deep link and the notification data.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        intent.putExtra("deepLink", data.getString("deepLink"));
        intent.putExtra("notification_data", notificationData);
        // The random number is both the notification id and the PendingIntent request code. Each
        // notification therefore gets its own PendingIntent, and a later notification for the same
        // launch intent does not replace its extras.
        int notificationId = new Random().nextInt();
        builder.setContentIntent(PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_IMMUTABLE));

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
        notificationManager.notify(notificationId, builder.build());
        return Result.success();
    }

    /**
     * "null" and "" mean no picture, and so does an image that does not load.
     */
    private static Bitmap loadPicture(String imageUrl) {
        // The literal text "null" counts as no picture, as the worker test sends it.
        if (imageUrl == null || imageUrl.isEmpty() || imageUrl.equals("null")) {
            return null;
        }
        // URL handles file: URIs as well as http(s). BitmapFactory returns null rather than
        // throwing for data it cannot decode.
        try (InputStream inputStream = new URL(imageUrl).openStream()) {
            return BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
