/*
 * Holds shared constant strings: the widget start URL, whose query parameters are set to the
 * literal text null, the bridge name string, and three token key names.
 */
package com.pelmelix.connect;

public final class Constants {
    public static final int $stable = 0;
    public static final String BASE_URL = "https://widget.chatvendor.example/?token=null&clientId=null&chatId=null&domain=chatvendor.example";
    public static final Constants INSTANCE = new Constants();
    public static final String CONNECT_INTERFACE = "ConnectInterface";
    public static final String FCM_TOKEN = "fcmToken";
    public static final String APNS_TOKEN = "apnsToken";
    public static final String TOKEN = "token";

    private Constants() {
    }
}
