/*
 * Treats a URL as internal when it contains the widget domain anywhere, case-sensitively,
 * including in its path or query.
 */
package com.pelmelix.connect;

import kotlin.text.StringsKt;

public final class UrlHandler {
    public static final int $stable = 0;
    public static final UrlHandler INSTANCE = new UrlHandler();

    private UrlHandler() {
    }

    public final boolean shouldOpenInternally(String url) {
        return StringsKt.contains(url, "chatvendor.example", false);
    }
}
