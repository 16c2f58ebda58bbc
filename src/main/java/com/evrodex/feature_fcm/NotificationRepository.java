/*
 * Keeps the latest notification JSON in one process-wide state flow: notify replaces the value,
 * and every collector of getNotification sees it, with null before the first call. As a state flow
 * it keeps only the newest value and does not re-emit an equal one.
 */
package com.evrodex.feature_fcm;

import android.util.Log;

import org.json.JSONObject;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

public final class NotificationRepository {
    public static final NotificationRepository INSTANCE = new NotificationRepository();
    private static final MutableStateFlow _notification;
    private static final Flow notification;

    private NotificationRepository() {
    }

    public final Flow getNotification() {
        return notification;
    }

    public final void notify(JSONObject json) {
        Log.e("DisableFCMNotification", "repo json - " + json);

        _notification.setValue(json);

    }

    static {
        _notification = StateFlowKt.MutableStateFlow(null);
        notification = NotificationRepository._notification;
    }
}
