/*
 * Exposes observerEvent to WebView JavaScript and forwards each event string unchanged to the
 * event handler given at construction, which does all parsing.
 */
package com.pelmelix.connect;

import android.webkit.JavascriptInterface;

public final class ConnectInterfaceImpl implements ConnectInterface {
    public static final int $stable = 0;
    private final PelmelixConnectEventHandler eventHandler;

    public ConnectInterfaceImpl(PelmelixConnectEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    @Override
    @JavascriptInterface
    public void observerEvent(String jsonString) {
        this.eventHandler.handleEvent(jsonString);
    }
}
