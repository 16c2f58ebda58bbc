/*
 * Receives calls from web page script in a WebView and routes them to native code. Most bridge
 * methods look up a callback in the shared pending-callbacks map under their own method name and
 * pass it either the raw string or the text of its "data" field. Request-style methods then delete
 * the entry so each callback fires once, while getRestoreId and onUnreadChatCountsChange leave
 * theirs registered. handleMessage moves to the UI thread and either detaches the widget view and
 * its back-press callback or opens a URL in a custom tab.
 */
package com.pelmelix.connect;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import kotlin.jvm.functions.Function1;

public final class AndroidConnectInterface {
    public static final int $stable = 8;
    /**
     * Host activity, used to reach the UI thread, its window's decor view and the custom-tab
     * launch.
     */
    private final ComponentActivity activity;
    /**
     * Widget view that a BACK message removes from the decor view.
     */
    private final View view;
    /**
     * Back-press callback that a BACK message unregisters together with the view.
     */
    private final OnBackPressedCallback callback;

    public AndroidConnectInterface(ComponentActivity activity, View view, OnBackPressedCallback callback) {
        this.activity = activity;
        this.view = view;
        this.callback = callback;
    }

    /**
     * Runs the UI-thread task posted by handleMessage by forwarding to the message-handling body.
     */
    public static void dispatchMessage(String str, AndroidConnectInterface this$0) {
        handleMessage$lambda$0(str, this$0);
    }

    @JavascriptInterface
    public final void getRestoreId(String jsonString) {
        // The raw string is passed unparsed and the entry is kept, so the same callback serves
        // later calls.
        Function1 pendingCallback = PelmelixConnect.Companion.getPendingCallbacks$shared_release().get("getRestoreId");
        if (pendingCallback != null) {
            pendingCallback.invoke(jsonString);
        }
    }

    @JavascriptInterface
    public final void getUnreadChatCounts(String jsonString) throws JSONException {
        // Invalid JSON throws here, before the lookup, so the pending entry stays in the map and
        // its callback is not called.
        JSONObject json = new JSONObject(jsonString);
        // String.valueOf turns the value into text: {"data":5} gives "5" and a nested object gives
        // its JSON text. A missing key passes null to the callback.
        String data = json.has("data") ? String.valueOf(json.get("data")) : null;
        Function1 pendingCallback = PelmelixConnect.Companion.getPendingCallbacks$shared_release().get("getUnreadChatCounts");
        if (pendingCallback != null) {
            pendingCallback.invoke(data);
        }
        // Removal runs after the callback returns, making the request one-shot; if the callback
        // throws, the entry is left in place.
        PelmelixConnect.Companion.getPendingCallbacks$shared_release().remove("getUnreadChatCounts");
    }

    @JavascriptInterface
    public final void getUser(String jsonString) throws JSONException {
        // Same parse, call and remove sequence as getUnreadChatCounts, under the key getUser.
        JSONObject json = new JSONObject(jsonString);
        String data = json.has("data") ? String.valueOf(json.get("data")) : null;
        Function1 pendingCallback = PelmelixConnect.Companion.getPendingCallbacks$shared_release().get("getUser");
        if (pendingCallback != null) {
            pendingCallback.invoke(data);
        }
        PelmelixConnect.Companion.getPendingCallbacks$shared_release().remove("getUser");
    }

    @JavascriptInterface
    public final void handleMessage(String jsonString) {
        // WebView calls bridge methods on a background thread, and the view changes in the handler
        // must run on the UI thread, so the work is posted there.
        this.activity.runOnUiThread(() -> dispatchMessage(jsonString, this));
    }

    @JavascriptInterface
    public final void onUnreadChatCountsChange(String jsonString) {
        // Not removed after the call, so the callback is invoked for every change notification.
        Function1 pendingCallback = PelmelixConnect.Companion.getPendingCallbacks$shared_release().get("onUnreadChatCountsChange");
        if (pendingCallback != null) {
            pendingCallback.invoke(jsonString);
        }
    }

    @JavascriptInterface
    public final void sendChatMessage(String jsonString) throws JSONException {
        JSONObject json = new JSONObject(jsonString);
        String data = json.has("data") ? String.valueOf(json.get("data")) : null;
        Function1 pendingCallback = PelmelixConnect.Companion.getPendingCallbacks$shared_release().get("sendChatMessage");
        if (pendingCallback != null) {
            pendingCallback.invoke(data);
        }
        PelmelixConnect.Companion.getPendingCallbacks$shared_release().remove("sendChatMessage");
    }

    @JavascriptInterface
    public final void setExternalUserid(String jsonString) throws JSONException {
        JSONObject json = new JSONObject(jsonString);
        String data = json.has("data") ? String.valueOf(json.get("data")) : null;
        Function1 pendingCallback = PelmelixConnect.Companion.getPendingCallbacks$shared_release().get("setExternalUserid");
        if (pendingCallback != null) {
            pendingCallback.invoke(data);
        }
        PelmelixConnect.Companion.getPendingCallbacks$shared_release().remove("setExternalUserid");
    }

    private static final void handleMessage$lambda$0(String str, AndroidConnectInterface this$0) {
        // A null message is ignored.
        if (str != null) {
            try {
                JSONObject json = new JSONObject(str);
                String action = json.has("action") ? json.getString("action") : null;
                // && binds tighter than ||, so BACK is accepted alone and OPEN_IN_CUSTOM_TAB only
                // with a url key; any other action does nothing.
                if (action != null
                        && (action.equals("BACK") || action.equals("OPEN_IN_CUSTOM_TAB") && json.has("url"))) {
                    if (action.equals("BACK")) {
                        // Detach the widget view and stop intercepting back presses
                        View decorView = this$0.activity.getWindow().getDecorView();
                        ((ViewGroup) decorView).removeView(this$0.view);
                        // Unregistering the callback lets later back presses reach the activity's
                        // other handlers once the widget is gone.
                        this$0.callback.remove();
                        return;
                    }
                    String url = json.getString("url");
                    UrlHandlingKt.openCustomTab(this$0.activity, url);
                }
            } catch (NullPointerException e) {
                // NullPointerException is logged at error level and any other exception, such as a
                // parse error or a decor view that is not a ViewGroup, at debug level; neither is
                // rethrown.
                Log.e(ConstantsKt.getCONNECT_LOG_TAG(), " NullPointerException exception - " + e.getMessage());
            } catch (Exception e) {
                Log.d(ConstantsKt.getCONNECT_LOG_TAG(), "handleMessage error - " + e.getMessage());
            }
        }
    }
}
