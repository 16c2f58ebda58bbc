/*
 * Holds the tag passed to the bridge's Log calls, with a getter for Java callers.
 */
package com.pelmelix.connect;

public final class ConstantsKt {
    public static final String CONNECT_LOG_TAG = "ChatWidgetSDK";

    public static final String getCONNECT_LOG_TAG() {
        return CONNECT_LOG_TAG;
    }
}
