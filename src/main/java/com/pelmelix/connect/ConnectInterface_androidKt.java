/*
 * Factory returning the Android bridge implementation wired to the given event handler.
 */
package com.pelmelix.connect;

public final class ConnectInterface_androidKt {
    public static final ConnectInterface getInterface(PelmelixConnectEventHandler eventHandler) {
        return new ConnectInterfaceImpl(eventHandler);
    }
}
