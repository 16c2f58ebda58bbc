package com.pelmelix.connect;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import unnamed.TabIntent;
import unnamed.TabIntentBuilder;
import unnamed.TextAffixes;

public final class UrlHandlingKt {
    public static final void openCustomTab(Activity activity, String url) {
        Uri uriParse = Uri.parse(url);
        TabIntentBuilder builder = new TabIntentBuilder();
        TabIntent tabIntent = builder.build();
        ((Intent) tabIntent.intent).setPackage("com.android.chrome");
        tabIntent.launchUrl(activity, uriParse);
    }

    public static final boolean urlHandling(WebView webView, String url, Activity context) {
        // An empty URL returns false. Every other URL is consumed and returns true.
        if (!url.equals("")) {
            // Widget pages stay inside this WebView.
            if (TextAffixes.startsWith(url, "https://widget.chatvendor", false)) {
                webView.loadUrl(url);
                return true;
            }
            // Download links are consumed and not opened anywhere.
            if (TextAffixes.endsWith(url, "download=true", false)) {
                return true;
            }
            openCustomTab(context, url);
            return true;
        }
        return false;
    }
}
