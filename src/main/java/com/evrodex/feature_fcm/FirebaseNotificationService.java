/*
 * Reads app flags from the bundled appConfig.json asset and turns each incoming FCM message into
 * one one-time WorkManager job for NotificationWorker, unless the message is dropped or handed off
 * as the class comment describes. Every job's input uses the keys title, body, deepLink, imageUrl
 * and notification_data; the last is a JSON string of the payload with notification_data set to
 * true. The notification-payload and data-body paths also pass channel_id and sound_name. The
 * Intercom flag is read from the asset again on every message, and new tokens are forwarded by
 * reflection. The static helpers report the foreground-suppression flag and whether the app's
 * process is in the foreground.
 */
package com.evrodex.feature_fcm;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.net.Uri;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelmelix.connect.PelmelixConnect;
import com.evrodex.PelmelixConnectHandlerUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

/**
 * Routes each incoming FCM message down one path. Intercom messages are dropped when enabled, and
 * Pelmelix Connect messages go to their handler. Everything else is handed to NotificationWorker, but
 * only if it has a notification payload, a "sendbird" data entry, or a data "body". Any other
 * message is ignored.
 */
public final class FirebaseNotificationService extends FirebaseMessagingService {
    /**
     * Holds the service itself, so asset reads, the Intercom check and the Pelmelix handler get
     * the service context, while WorkManager is given getApplicationContext() instead.
     */
    private final Context context = this;
    /**
     * Set from appConfig.json each time a token arrives, and null until then or when the asset is
     * missing; message handling reads the asset again rather than this field.
     */
    private Boolean interComIsActive;

    /**
     * Must match the Intercom companion method's name exactly, because checkIfIntercomMessage
     * resolves it by string.
     */
    private final String INTERCOM_CHECK_METHOD = "isIntercomMessage";


    /**
     * Returns the whole asset as a UTF-8 string, or null when the asset cannot be opened. A null
     * name is looked up as "unknown", and a read error after opening is printed and also gives
     * null.
     */
    static String loadJSONFromAsset(String fileName, Context context) {
        InputStream inputStream = null;

        try {
            inputStream = context.getAssets().open(fileName == null ? "unknown" : fileName);
        } catch (IOException e) {
            inputStream = null;
        }

        if (inputStream == null) {
            return null;
        }

        String string = null;

        try {
            int size = inputStream.available();

            byte[] buffer = new byte[size]; // Creating an byte array of the size of file

            inputStream.read(buffer); // Read file in buffer

            inputStream.close(); // Closing the input file stream as file is already read in buffer

            Charset charset = Charset.forName("UTF-8");
            string = new String(buffer, charset);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return string;

    }

    /**
     * Has three outcomes: null when appConfig.json is absent, false when it has no
     * interComm.enable entry, and that entry's boolean otherwise. For example,
     * {"interComm":{"enable":true}} gives TRUE and {"interComm":{}} gives false. Malformed JSON, a
     * non-object interComm or an enable that is not a boolean throws JSONException to the caller.
     */
    private final Boolean getInterComActiveStatus(Context context) throws JSONException {
        String loadJSONFromAssets = loadJSONFromAsset("appConfig.json", context);
        Boolean returnValue = null;

        if (loadJSONFromAssets != null) {

            JSONObject jsonObject = new JSONObject(loadJSONFromAssets);

            // Checks for interComm before reaching into it, so a config without that key gives
            // false rather than an exception.
            boolean hasIntercomActiveStatus = jsonObject.has("interComm") ? jsonObject.getJSONObject("interComm").has("enable") : false;

            returnValue = false;
            if (hasIntercomActiveStatus) {
                returnValue = jsonObject.getJSONObject("interComm").getBoolean("enable");
            }
        }
        return returnValue;
    }

    public final Context getContext() {
        return context;
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Catches everything, including the JSONException from config and Sendbird parsing, and
        // rethrows it unchecked, because this override declares no checked exceptions.
        try {
            super.onMessageReceived(message);

            boolean pelmelixConnect;
            // Comparing with TRUE makes a null status (no config asset) count as disabled, and the
            // reflective Intercom lookup runs only when the flag is on.
            if (Intrinsics.areEqual(getInterComActiveStatus(context), Boolean.TRUE) && checkIfIntercomMessage(message.getData())) {
                return;
            }


            // String.valueOf turns a missing data value into the text "null", and parseBoolean
            // turns a missing or non-"true" fromConnect into false.
            HashMap connectMessage = new HashMap();

            connectMessage.put("title", String.valueOf(message.getData().get("title")));
            connectMessage.put("body", String.valueOf(message.getData().get("body")));
            connectMessage.put("deepLink", String.valueOf(message.getData().get("deepLink")));
            connectMessage.put("fromConnect", Boolean.parseBoolean(message.getData().get("fromConnect")));

            // A failing check is treated as "not Pelmelix", so the message falls through to normal
            // display.
            try {
                pelmelixConnect = PelmelixConnect.Companion.isPelmelixConnectNotification(connectMessage);
            } catch (Exception e) {
                e.printStackTrace();
                pelmelixConnect = false;
            }

            if (pelmelixConnect) {
                try {
                    PelmelixConnect.Companion.handlePelmelixConnectNotification(connectMessage, context);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Returns even when handling threw, so an Pelmelix message is never also shown by the
                // worker.
                return;
            }
            // This path takes precedence, so a message with both a notification and a sendbird or
            // body data entry is built from the notification.
            if (message.getNotification() != null) {

                JSONObject notificationData = new JSONObject();
                RemoteMessage.Notification notification = message.getNotification();
                String title = notification.getTitle();

                // A missing title or body becomes an empty string in the worker input, while
                // notificationData below leaves it out entirely.
                String notyTitle = title == null ? "" : title;
                notification = message.getNotification();
                String body = notification.getBody();
                String body1 = body == null ? "" : body;

                notification = message.getNotification();
                // String.valueOf makes a missing image URL the text "null" here, whereas the
                // data-only path uses an empty string.
                String imageUrl = String.valueOf(notification != null ? notification.getImageUrl() : null);
                // Taken from the data map rather than the notification, so it may be null.
                String deepLink = message.getData().get("deepLink");

                try {

                    // Copies each field only when present, so absent fields are left out of the
                    // JSON rather than stored as null.
                    notification = message.getNotification();
                    if (notification != null) {
                        String value;
                        Uri uri;
                        if ((value = notification.getTitle()) != null) {
                            notificationData.put("title", value);
                        }

                        if ((value = notification.getBody()) != null) {
                            notificationData.put("body", value);
                        }

                        if ((value = notification.getIcon()) != null) {
                            notificationData.put("icon", value);
                        }

                        if ((uri = notification.getImageUrl()) != null) {
                            notificationData.put("imageUrl", uri.toString());
                        }

                        if ((value = notification.getSound()) != null) {
                            notificationData.put("sound", value);
                        }

                        if ((value = notification.getTag()) != null) {
                            notificationData.put("tag", value);
                        }

                        if ((value = notification.getColor()) != null) {
                            notificationData.put("color", value);
                        }

                        if ((value = notification.getClickAction()) != null) {
                            notificationData.put("clickAction", value);
                        }

                        if ((value = notification.getChannelId()) != null) {
                            notificationData.put("channelId", value);
                        }

                        if ((uri = notification.getLink()) != null) {
                            notificationData.put("link", uri.toString());
                        }

                        if ((value = notification.getTicker()) != null) {
                            notificationData.put("ticker", value);
                        }
                    }

                    // If any earlier put throws, the exception is printed, this flag is skipped,
                    // and the job is still enqueued with whatever was copied.
                    notificationData.put("notification_data", true);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Data.Builder dataBuilder = new Data.Builder();
                dataBuilder.put("title", notyTitle);
                dataBuilder.put("body", body1);
                dataBuilder.put("deepLink", deepLink);
                dataBuilder.put("imageUrl", imageUrl);
                dataBuilder.put("notification_data", notificationData.toString());
                dataBuilder.put("channel_id", message.getData().get("channel_id"));
                dataBuilder.put("sound_name", message.getData().get("sound"));

                Data data = dataBuilder.build();

                // Empty constraints, so the job has no network or charging requirement.
                Constraints constraints = (new Constraints.Builder()).build();

                OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(NotificationWorker.class).setConstraints(constraints).setInputData(data).build();

                WorkManager.Companion companion = WorkManager.Companion;
                Context applicationContext = this.getApplicationContext();
                // Enqueued without a unique work name, so a repeated message gives a second job.
                companion.getInstance(applicationContext).enqueue(request);


            } else {

                Map<String, String> data = message.getData();

                // The sendbird value must be a JSON object holding a channel object with
                // channel_url, plus push_title and message; a missing key makes JSONObject.get
                // throw, and the outer catch rethrows it.
                if (!data.isEmpty() && message.getData().containsKey("sendbird")) {

                    String sendbird = message.getData().get("sendbird");

                    JSONObject asJsonObject = sendbird != null ? new JSONObject(sendbird) : null;
                    Object channel = asJsonObject.get("channel");
                    String channelUrl = (String) ((JSONObject) channel).get("channel_url");

                    // toString on a JSON null gives the text "null", which is why the checks below
                    // compare against that string; for example, a null push_title gives the title
                    // "New Message".
                    String pushTitle = asJsonObject.get("push_title").toString();

                    String msgBody = (String) asJsonObject.get("message");

                    JSONObject notificationData = new JSONObject();
                    notificationData.put("title", !Intrinsics.areEqual(pushTitle, "null") ? pushTitle : "New Message");
                    notificationData.put("body", msgBody);
                    notificationData.put("channelUrl", channelUrl);
                    notificationData.put("deepLink", "sendbird_channel://".concat(channelUrl));
                    notificationData.put("notification_data", true);
                    notificationData.put("isSendbird", true);
                    String title = Intrinsics.areEqual(pushTitle, "null") ? "New Message" : pushTitle;
                    String deepLink = "sendbird_channel://".concat(channelUrl);
                    Data.Builder dataBuilder = new Data.Builder();
                    dataBuilder.put("title", title);
                    dataBuilder.put("body", msgBody);
                    dataBuilder.put("deepLink", deepLink);
                    // Sendbird jobs get an empty image and no channel_id or sound_name keys.
                    dataBuilder.put("imageUrl", "");
                    dataBuilder.put("notification_data", notificationData.toString());
                    Data inputData = dataBuilder.build();
                    Constraints constraints = (new Constraints.Builder()).build();
                    OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(NotificationWorker.class).setConstraints(constraints).setInputData(inputData).build();
                    WorkManager.Companion companion = WorkManager.Companion;
                    Context applicationContext = this.getApplicationContext();
                    companion.getInstance(applicationContext).enqueue(request);
                } else {
                    data = message.getData();


                    // Needs a body entry, so a message with only a title or an empty data map
                    // enqueues nothing.
                    if (!data.isEmpty() && message.getData().get("body") != null) {
                        JSONObject notificationData = new JSONObject();
                        String notyTitle = message.getData().get("title");
                        if (notyTitle == null) {
                            notyTitle = "";
                        }

                        String body1 = message.getData().get("body");
                        if (body1 == null) {
                            body1 = "";
                        }

                        String imageUrl = message.getData().get("imageUrl");
                        if (imageUrl == null) {
                            imageUrl = "";
                        }

                        String deepLink = message.getData().get("deepLink");

                        try {
                            Map<String, String> entries = message.getData();

                            // Copies every data entry, so notification_data carries the full
                            // payload, including the title and body read above.
                            for (Map.Entry<String, String> entry : entries.entrySet()) {
                                notificationData.put(entry.getKey(), entry.getValue());
                            }

                            notificationData.put("notification_data", true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Data.Builder dataBuilder = new Data.Builder();
                        dataBuilder.put("title", notyTitle);
                        dataBuilder.put("body", body1);
                        dataBuilder.put("deepLink", deepLink);
                        dataBuilder.put("imageUrl", imageUrl);
                        dataBuilder.put("notification_data", notificationData.toString());
                        dataBuilder.put("channel_id", message.getData().get("channel_id"));
                        dataBuilder.put("sound_name", message.getData().get("sound"));

                        Data inputData = dataBuilder.build();
                        Constraints constraints = (new Constraints.Builder()).build();


                        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(NotificationWorker.class).setConstraints(constraints).setInputData(inputData).build();

                        WorkManager.Companion companion = WorkManager.Companion;
                        Context applicationContext = getApplicationContext();
                        companion.getInstance(applicationContext).enqueue(request);
                    }
                }

            }
        } catch (Throwable throwable) {
            // Throws the original throwable itself, so callers see its real type rather than a
            // wrapper.
            throw rethrow(throwable);
        }
    }


    // Asks the optional Intercom module, looked up by reflection, whether the message belongs to it.
    public final boolean checkIfIntercomMessage(Map<String, String> message) {
        // Any failure to find or invoke the Intercom module leaves this false, so the message is
        // treated as not Intercom's.
        boolean intercom = false;
        Class<?> myClass = null;
        try {
            // Load the class by name
            myClass = Class.forName("com.evrodex.intercomm.IntercommHandler");
            Class<?> companionClass = Class.forName("com.evrodex.intercomm.IntercommHandler$Companion");
            Field companionField = myClass.getDeclaredField("Companion");
            companionField.setAccessible(true);
            // Reads the static Companion field to get the instance that the method is invoked on,
            // along with the Application and the raw data map.
            Object myInstance = companionField.get(null);


            Method checkIntercomMethod = companionClass.getDeclaredMethod(INTERCOM_CHECK_METHOD, new Class[]{Application.class, Map.class});
            checkIntercomMethod.setAccessible(true);

            Object resultIntercommObject = checkIntercomMethod.invoke(myInstance, getApplication(), message);


            // Only a Boolean result counts; any other return value leaves the answer false.
            if (resultIntercommObject instanceof Boolean) {
                Boolean result = (Boolean) resultIntercommObject;
                intercom = result == null ? false : result;
            }

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return intercom;

    }



    // Passes the new token to PelmelixConnectHandlerUtil through reflection.
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        try {
            // A config error here jumps to the catch below, which also skips the token hand-off.
            interComIsActive = getInterComActiveStatus(context);

            // Found by declared name, so setFcmToken may be non-public, but it must take exactly
            // one String.
            Method m = PelmelixConnectHandlerUtil.class.getDeclaredMethod("setFcmToken", String.class);
            // A new PelmelixConnectHandlerUtil is built from this context for every token.
            m.invoke(PelmelixConnectHandlerUtil.class.getConstructor(Context.class).newInstance(context), token);

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Returns disableNotificationInForeground only when it is a JSON boolean; a missing asset, a
     * missing key or a string such as "true" all give false. Malformed JSON throws JSONException.
     */
    static boolean checkDisableNotificationInForeground(Context context) throws JSONException {

        String loadJSONFromAssets = loadJSONFromAsset("appConfig.json", context);

        if (loadJSONFromAssets != null) {

            JSONObject jsonObject = new JSONObject(loadJSONFromAssets);

            boolean hasDisableNotificationInForeground = jsonObject.has("disableNotificationInForeground");

            if (hasDisableNotificationInForeground) {
                if (Intrinsics.areEqual(jsonObject.get("disableNotificationInForeground"), Boolean.TRUE) || Intrinsics.areEqual(jsonObject.get("disableNotificationInForeground"), Boolean.FALSE)) {

                    return jsonObject.getBoolean("disableNotificationInForeground");
                }

            }
        }
        return false;
    }


    /**
     * True only when a process whose name equals the package name has foreground importance; a
     * null process list gives false, and a suffixed process name such as "pkg:worker" does not
     * match.
     */
    static boolean isAppInForeground(Context context) {
        // "activity" is the ACTIVITY_SERVICE name, which is what makes the cast to ActivityManager
        // hold.
        Object systemService = context.getSystemService("activity");

        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = ((ActivityManager) systemService).getRunningAppProcesses();

        if (runningAppProcesses == null) {
            return false;
        }

        String packageName = context.getPackageName();

        for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && Intrinsics.areEqual(processInfo.processName, packageName)) {
                return true;
            }
        }

        return false;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

}
