/*
 * Exposes the repository's single shared notification flow to UI code, so every instance observes
 * the same latest JSON, which starts as null.
 */
package com.evrodex.feature_fcm;

import kotlinx.coroutines.flow.Flow;
import androidx.lifecycle.ViewModel;

public final class FirebaseNotificationViewModel extends ViewModel {
    private final Flow notificationFlow = NotificationRepository.INSTANCE.getNotification();

    public final Flow getNotificationFlow() {
        return this.notificationFlow;
    }

}
