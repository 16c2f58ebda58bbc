package com.evrodex.feature_fcm;

import unnamed.Flow;
import unnamed.ViewModelBase;

public final class FirebaseNotificationViewModel extends ViewModelBase {
    /**
     * All instances share the repository's single process-wide flow.
     */
    private final Flow notificationFlow = NotificationRepository.INSTANCE.getNotification();

    public final Flow getNotificationFlow() {
        return this.notificationFlow;
    }

}
