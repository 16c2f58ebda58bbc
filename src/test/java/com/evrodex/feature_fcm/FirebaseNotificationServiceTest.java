/*
 * Drives FirebaseNotificationService.onMessageReceived and onNewToken as FCM would. WorkManager is
 * set to run work synchronously, so any enqueued NotificationWorker has posted its notification by
 * the time the call returns. Notifications are read back from Robolectric's NotificationManager
 * shadow, and tap intents from the PendingIntent shadow. withConfig swaps in an appConfig.json by
 * wrapping the application context, and the foreground tests reinitialize WorkManager with that
 * wrapper so the worker reads the same config. Cases cover the connect, notification-payload,
 * sendbird and plain data routes, missing pictures and sounds, foreground holding and the token
 * hand-off to the widget.
 */
package com.evrodex.feature_fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.evrodex.MainActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.pelmelix.connect.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Collections;
import java.util.List;

import kotlinx.coroutines.flow.StateFlow;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Firebase's messages handed to the service as FCM would, with the real WorkManager running the worker. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseNotificationServiceTest {
    /**
     * Using the app's own drawable as a file: URI lets the worker load a real picture without
     * network. The relative path resolves against the working directory, which must be the module
     * root.
     */
    private static final String PICTURE = new File("src/main/res/drawable/notification.png").toURI().toString();

    private Context app;
    private FirebaseNotificationService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // WorkManager must be set up before the service enqueues work. SynchronousExecutor runs
        // each worker on the calling thread, so the notification is posted before
        // onMessageReceived or runWorker returns.
        useWorkManager(app);
        service = Robolectric.buildService(FirebaseNotificationService.class).create().get();
    }

    private static void useWorkManager(Context context) {
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    /** The app's context with appConfig.json holding the given text. */
    private Context withConfig(String appConfig) throws Exception {
        AssetManager assets = mock(AssetManager.class);
        // thenAnswer returns a new stream on each open, so the config can be read once per worker
        // run without meeting an exhausted stream.
        when(assets.open("appConfig.json")).thenAnswer(call -> new ByteArrayInputStream(appConfig.getBytes()));
        return new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }

            // Returning the wrapper itself keeps the mocked assets when WorkManager or the worker
            // asks for the application context; returning the real application would lose them.
            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
    }

    /** Data entries as key, value pairs; "gcm.n." keys make the notification payload. */
    private static RemoteMessage message(String... entries) {
        Bundle bundle = new Bundle();
        // Entries pair up as key then value, so an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < entries.length; i += 2) {
            bundle.putString(entries[i], entries[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    private List<Notification> posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private String channelSound(Notification notification) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // String.valueOf turns a channel without a sound into the text null, so the startsWith
        // checks never meet a null.
        return String.valueOf(manager.getNotificationChannel(notification.getChannelId()).getSound());
    }

    private static Notification only(List<Notification> notifications) {
        assertEquals(1, notifications.size());
        return notifications.get(0);
    }

    /**
     * Robolectric keeps the Intent a PendingIntent was built from, so the tap's component and
     * extras can be read without sending it.
     */
    private static Intent tap(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private static JSONObject notificationData(Notification notification) throws JSONException {
        return new JSONObject(tap(notification).getStringExtra("notification_data"));
    }

    private void runWorker(String... entries) {
        Data.Builder data = new Data.Builder();
        for (int i = 0; i < entries.length; i += 2) {
            data.putString(entries[i], entries[i + 1]);
        }
        WorkManager.getInstance(app).enqueue(new OneTimeWorkRequest.Builder(NotificationWorker.class).setInputData(data.build()).build());
    }

    /**
     * A fromConnect message is posted once, on the "pelmelix connect" channel. Its deepLink
     * reaches MainActivity as openURL rather than as deepLink.
     */
    @Test
    public void connectMessageGoesToTheSdkOnly() {
        service.onMessageReceived(message("fromConnect", "true", "title", "Hi", "body", "New reply",
                "deepLink", "https://widget.chatvendor.example/c/1"));

        Notification notification = only(posted());
        assertEquals("pelmelix connect", notification.getChannelId());
        assertEquals("Hi", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New reply", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), tap(notification).getComponent().getClassName());
        assertEquals("https://widget.chatvendor.example/c/1", tap(notification).getStringExtra("openURL"));
    }

    @Test
    public void notificationPayloadIsPostedByTheWorker() throws Exception {
        // The gcm.n. keys become the title, body and image, which reach the worker as title, body
        // and imageUrl. "sound" becomes sound_name; firebase_common_keep is used because it
        // resolves as a raw resource in the app.
        service.onMessageReceived(message("gcm.n.e", "1", "gcm.n.title", "Sale", "gcm.n.body", "50% off",
                "gcm.n.image", PICTURE, "deepLink", "app://sale", "channel_id", "offers", "sound", "firebase_common_keep"));

        Notification notification = only(posted());
        assertEquals("offers", notification.getChannelId());
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("50% off", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        int sound = app.getResources().getIdentifier("firebase_common_keep", "raw", app.getPackageName());
        assertEquals("android.resource://com.evrodex/" + sound, channelSound(notification));
        assertEquals("app://sale", tap(notification).getStringExtra("deepLink"));
        JSONObject data = notificationData(notification);
        assertEquals("Sale", data.getString("title"));
        assertEquals(PICTURE, data.getString("imageUrl"));
        // The JSON carried on the tap includes a notification_data flag set to true.
        assertTrue(data.getBoolean("notification_data"));
    }

    @Test
    public void sendbirdMessageIsPostedWithItsChannelLink() throws Exception {
        service.onMessageReceived(message("sendbird",
                "{\"channel\":{\"channel_url\":\"ch1\"},\"push_title\":null,\"message\":\"Hello\"}"));

        Notification notification = only(posted());
        assertEquals("New Message", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("sendbird_channel://ch1", tap(notification).getStringExtra("deepLink"));
        assertTrue(notificationData(notification).getBoolean("isSendbird"));

        // Without a channel object, the JSONException escapes onMessageReceived rather than being
        // caught.
        assertThrows(JSONException.class, () -> service.onMessageReceived(message("sendbird", "{\"message\":\"Hello\"}")));
    }

    @Test
    public void dataMessageWithBodyIsPostedAndOthersAreDropped() throws Exception {
        // Nothing is posted for a data message with a title but no body, or for one with no
        // entries at all.
        service.onMessageReceived(message("title", "T"));
        service.onMessageReceived(message());
        assertTrue(posted().isEmpty());

        service.onMessageReceived(message("title", "T", "body", "B", "deepLink", "app://x", "custom", "v"));
        Notification notification = only(posted());
        assertEquals("default", notification.getChannelId());
        assertEquals("B", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNull(notification.extras.get(Notification.EXTRA_PICTURE));
        assertFalse(channelSound(notification).startsWith("android.resource:"));
        // Data keys outside the known ones, such as custom, are copied into notification_data.
        assertEquals("v", notificationData(notification).getString("custom"));
        assertTrue(notificationData(notification).getBoolean("notification_data"));
    }

    @Test
    public void workerPostsNoPictureOrSoundThatTheAppLacks() {
        // Two failure paths: first the literal "null" image with an unknown sound name, then a
        // file: URI to a missing file, whose IOException makes loadPicture return null.
        runWorker("title", "T", "body", "B", "imageUrl", "null", "sound_name", "no_such_sound");
        runWorker("title", "T", "body", "B", "imageUrl", new File("no/such.png").toURI().toString());

        assertEquals(2, posted().size());
        for (Notification notification : posted()) {
            assertNull(notification.extras.get(Notification.EXTRA_PICTURE));
            assertFalse(channelSound(notification).startsWith("android.resource:"));
        }
    }

    @Test
    public void inTheForegroundTheRepositoryGetsTheNotificationInstead() throws Exception {
        // Robolectric's default process state counts as foreground, so with the flag true the
        // worker hands the data to the repository instead of posting.
        app = withConfig("{\"disableNotificationInForeground\": true}");
        useWorkManager(app);
        runWorker("title", "T", "body", "B", "notification_data", "{\"title\":\"T\",\"notification_data\":true}");

        assertTrue(posted().isEmpty());
        // A fresh view model reads the value NotificationRepository.INSTANCE received, so the flow
        // reflects that shared object rather than state held by one view model.
        StateFlow<?> flow = (StateFlow<?>) new FirebaseNotificationViewModel().getNotificationFlow();
        assertEquals("{\"title\":\"T\",\"notification_data\":true}", flow.getValue().toString());
    }

    @Test
    public void notificationIsPostedInTheBackgroundOrWithoutABooleanFlag() throws Exception {
        // false and the string "true" both post; only a boolean true holds notifications in the
        // foreground.
        for (String flag : new String[]{"false", "\"true\""}) {
            useWorkManager(withConfig("{\"disableNotificationInForeground\": " + flag + "}"));
            runWorker("title", flag, "body", "B", "notification_data", "{}");
        }
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        // IMPORTANCE_CACHED is below foreground, so isAppInForeground reports false and even a
        // true flag posts, making three notifications in all.
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(background));
        useWorkManager(withConfig("{\"disableNotificationInForeground\": true}"));
        runWorker("title", "background", "body", "B", "notification_data", "{}");

        assertEquals(3, posted().size());
    }

    @Test
    public void withIntercomEnabledButAbsentTheMessageTakesItsNormalRoute() throws Exception {
        // Replacing mBase makes the service's own getAssets return the config with interComm
        // enabled.
        ReflectionHelpers.setField(ContextWrapper.class, service, "mBase", withConfig("{\"interComm\": {\"enable\": true}}"));
        // A map holding only a body is not taken as an intercom message, so the regular
        // data-message route posts it.
        assertFalse(service.checkIfIntercomMessage(Collections.singletonMap("body", "B")));

        service.onMessageReceived(message("title", "T", "body", "B"));
        assertEquals("B", only(posted()).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void newTokenReachesTheWidgetWhenTheAppOpens() {
        // MainActivity reads the stored token through PelmelixConnectHandlerUtil and passes it to
        // setPushRegistrationToken, which posts it to the page.
        service.onNewToken("token-1");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        // The script is evaluated from a main-looper task, so the looper is drained first.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.postMessage({\"type\":\"pelmelix_connect\",\"fcmToken\":\"token-1\"}, '*')",
                shadowOf(webView).getLastEvaluatedJavascript());
    }
}
