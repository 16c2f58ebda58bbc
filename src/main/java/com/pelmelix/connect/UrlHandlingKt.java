/*
 * Routes a URL requested from the widget page: widget addresses load in the same WebView,
 * addresses ending in download=true are claimed without action, and any other non-empty address
 * opens in a Chrome custom tab.
 */
package com.pelmelix.connect;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import androidx.browser.customtabs.CustomTabsIntent;
import kotlin.text.StringsKt;

public final class UrlHandlingKt {
    public static final void openCustomTab(Activity activity, String url) {
        Uri uriParse = Uri.parse(url);
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        CustomTabsIntent tabIntent = builder.build();
        // Pinning the package to Chrome means launchUrl throws ActivityNotFoundException when
        // Chrome is not installed.
        tabIntent.intent.setPackage("com.android.chrome");
        tabIntent.launchUrl(activity, uriParse);
    }

    public static final boolean urlHandling(WebView webView, String url, Activity context) {
        // Only the empty string returns false, leaving the load to the caller; every non-empty URL
        // is handled here.
        if (!url.equals("")) {
            if (StringsKt.startsWith(url, "https://widget.chatvendor", false)) {
                webView.loadUrl(url);
                return true;
            }
            if (StringsKt.endsWith(url, "download=true", false)) {
                return true;
            }
            openCustomTab(context, url);
            return true;
        }
        return false;
    }
}
