package com.evrodex;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelmelix.connect.Constants;

/**
 * Keeps the FCM token until the app opens the widget, which then gets it through
 * PelmelixConnect.setPushRegistrationToken.
 */
public final class PelmelixConnectHandlerUtil {
    private final SharedPreferences preferences;

    public PelmelixConnectHandlerUtil(Context context) {
        this.preferences = context.getSharedPreferences("pelmelix_connect", Context.MODE_PRIVATE);
    }

    public final void setFcmToken(String token) {
        this.preferences.edit().putString(Constants.FCM_TOKEN, token).apply();
    }

    /**
     * Null until a token has been kept.
     */
    public final String getFcmToken() {
        return this.preferences.getString(Constants.FCM_TOKEN, null);
    }
}
