package com.pelmelix.connect;

import unnamed.TextSearch;

public final class UrlHandler {
    public static final int $stable = 0;
    public static final UrlHandler INSTANCE = new UrlHandler();

    private UrlHandler() {
    }

    public final boolean shouldOpenInternally(String url) {
        // Substring match anywhere in the URL, including query text.
        return TextSearch.contains(url, "chatvendor.example", false);
    }
}
