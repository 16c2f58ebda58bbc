/*
 * Drives PelmelixConnect as MainActivity sets it up. Robolectric's WebView shadow records loaded
 * URLs and evaluated scripts, and the test calls the registered AndroidConnectInterface directly
 * to answer as the page would. start rebuilds MainActivity with a chosen intent; hostWith builds
 * the widget in a plain AppCompatActivity to vary openChatOnNotificationClick and fullScreen.
 * Pending answer callbacks sit in a static companion map shared by every instance, so
 * clearCallbacks empties it after each test.
 */
package com.pelmelix.connect;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.evrodex.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

/** The widget's jobs, run from the app's start with the widget's page played by the test. */
@RunWith(RobolectricTestRunner.class)
public class PelmelixConnectTest {
    /**
     * The config URL MainActivity builds when no token is stored. Later tests use it as the page
     * that finished loading and as a URL on the widget domain.
     */
    private static final String WIDGET_URL = "https://widget.chatvendor.example/?token=null&clientId=evrodex"
            + "&chatId=support&domain=chatvendor.example&nativeLn=en";

    private MainActivity activity;
    private PelmelixConnect connect;
    private WebView webView;
    private View widget;
    /**
     * Collects every callback value in arrival order, nulls included.
     */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void startApp() {
        start(new Intent());
    }

    @After
    public void clearCallbacks() {
        // The $shared_release suffix is how Kotlin exposes an internal member to Java. Because the
        // map is static, leftover entries would carry into the next test.
        PelmelixConnect.Companion.getPendingCallbacks$shared_release().clear();
    }

    private void start(Intent intent) {
        // setup runs the full create, start and resume sequence, so the widget is attached and
        // showing. The widget container is the WebView's parent.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        connect = activity.pelmelixConnect;
        webView = activity.findViewById(R.id.webView);
        widget = (View) webView.getParent();
    }

    /** A widget that the host app creates in its own Activity's onCreate. */
    private AppCompatActivity hostWith(Intent intent, boolean openChatOnNotificationClick, boolean fullScreen) {
        // The widget is built between create and start, as a host's onCreate would, so it is in
        // place before the Activity becomes visible.
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class, intent).create();
        AppCompatActivity host = controller.get();
        connect = new PelmelixConnect(new PelmelixConnectConfig("c", "h"), host, host, openChatOnNotificationClick, fullScreen);
        controller.start().resume().visible();
        webView = host.findViewById(R.id.webView);
        widget = (View) webView.getParent();
        return host;
    }

    private Function1<String, Unit> collect() {
        return answer -> {
            answers.add(answer);
            return Unit.INSTANCE;
        };
    }

    private Map<String, Function1<String, Unit>> pendingCallbacks() {
        return PelmelixConnect.Companion.getPendingCallbacks$shared_release();
    }

    private String lastScript() {
        // Scripts run from main-looper tasks, so the looper is drained first. A null result means
        // nothing has been evaluated yet.
        shadowOf(getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private AndroidConnectInterface page() {
        // The bridge object is registered under the name the page uses to call back.
        return (AndroidConnectInterface) shadowOf(webView).getJavascriptInterface("ConnectInterface");
    }

    private static WebResourceRequest request(String url) {
        // Only getUrl is stubbed; the other getters return Mockito's defaults.
        WebResourceRequest request = mock(WebResourceRequest.class);
        when(request.getUrl()).thenReturn(Uri.parse(url));
        return request;
    }

    @Test
    public void widgetIsShownClosedAndDestroyed() {
        // The widget sits directly on the window's decor view, over the host's content.
        assertSame(activity.getWindow().getDecorView(), widget.getParent());
        assertEquals(View.VISIBLE, widget.getVisibility());
        connect.closeSdk(activity);
        assertEquals(View.GONE, widget.getVisibility());
        connect.showConversation(activity);
        assertEquals(View.VISIBLE, widget.getVisibility());

        // The pending getUser callback shows that destroy also empties the callback map as it
        // detaches the widget.
        connect.getUser(collect());
        connect.destroy();
        assertNull(widget.getParent());
        assertTrue(pendingCallbacks().isEmpty());
    }

    @Test
    public void backGoesBackSkippingRepeatsThenCloses() {
        // With history a, b, b, b, one back skips the repeated b entries and lands on a, with the
        // widget still shown.
        shadowOf(webView).pushEntryToHistory("https://widget.chatvendor.example/a");
        shadowOf(webView).pushEntryToHistory("https://widget.chatvendor.example/b");
        shadowOf(webView).pushEntryToHistory("https://widget.chatvendor.example/b");
        shadowOf(webView).pushEntryToHistory("https://widget.chatvendor.example/b");

        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("https://widget.chatvendor.example/a", webView.copyBackForwardList().getCurrentItem().getUrl());
        assertEquals(View.VISIBLE, widget.getVisibility());

        while (webView.canGoBack()) {
            webView.goBack();
        }
        // With no history left, back hides the widget and disables its callback, so the next back
        // reaches the host.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.GONE, widget.getVisibility());
        assertFalse(activity.getOnBackPressedDispatcher().hasEnabledCallbacks());
    }

    @Test
    public void backWhileTheChatIsNotShownLeavesTheHost() {
        // With the chat hidden, the widget's back callback is off and the Activity finishes. A
        // fresh host that never called showConversation behaves the same.
        connect.closeSdk(activity);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());

        AppCompatActivity host = hostWith(new Intent(), true, false);
        host.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(host.isFinishing());
    }

    @Test
    public void identityIsPostedToThePage() throws Exception {
        connect.login(new PelmelixConnectUser.Builder().setEmail("a@b.c").setName("Ann \"Q\"").setExternalUserId("u1").build());
        // JSON escapes the quotes, giving Ann \"Q\" in the page message; the Java literal doubles
        // each backslash again.
        assertEquals("window.postMessage({\"type\":\"pelmelix_connect\",\"login\":{\"email\":\"a@b.c\",\"name\":\"Ann \\\"Q\\\"\","
                + "\"externalUserId\":\"u1\"}}, '*')", lastScript());
        // setUser is posted under the same login key and needs no externalUserId.
        connect.setUser(new PelmelixConnectUser.Builder().setName("O\"Neil").setPhoneNumber("123").build());
        assertEquals("window.postMessage({\"type\":\"pelmelix_connect\",\"login\":{\"name\":\"O\\\"Neil\",\"phoneNumber\":\"123\"}}, '*')",
                lastScript());
        connect.logout();
        assertEquals("window.postMessage({\"type\":\"pelmelix_connect\",\"logout\":true}, '*')", lastScript());
        // The token is posted as fcmToken, the same message the service test expects after
        // onNewToken.
        connect.setPushRegistrationToken("tok");
        assertEquals("window.postMessage({\"type\":\"pelmelix_connect\",\"fcmToken\":\"tok\"}, '*')", lastScript());
    }

    @Test
    public void loginNeedsAnExternalUserId() {
        // Both a missing externalUserId and an all-blank one are refused.
        assertThrows(Exception.class, () -> connect.login(new PelmelixConnectUser.Builder().setName("Ann").build()));
        assertThrows(Exception.class, () -> connect.login(new PelmelixConnectUser.Builder().setExternalUserId("  ").build()));
    }

    @Test
    public void widgetCallsRunTheirScriptsAndPassTrueOnlyForTrue() throws Exception {
        JSONObject settings = new JSONObject().put("a", 1);
        // Settings objects are inlined as JSON literals and strings as quoted JSON, for example
        // {"a":1} and "c1".
        connect.widgetLogin(settings);
        assertEquals("window.pelmelixWidget.login({\"a\":1});", lastScript());
        connect.setWidgetConfig(settings);
        assertEquals("window.pelmelixWidget.setWidgetConfig({\"a\":1});", lastScript());
        connect.setUserDetails(settings);
        assertEquals("window.pelmelixWidget.setUserDetails({\"a\":1});", lastScript());
        connect.setChatId("c1");
        assertEquals("window.pelmelixWidget.openWidget(\"c1\");", lastScript());
        connect.widgetLogout();
        // Calls whose answers come back through the bridge are awaited inside the evaluated
        // script.
        assertTrue(lastScript().contains("await window.pelmelixWidget.logout()"));

        List<Boolean> results = new ArrayList<>();
        Function1<Boolean, Unit> result = ok -> {
            results.add(ok);
            return Unit.INSTANCE;
        };
        connect.setAppId("app", result);
        assertEquals("window.pelmelixWidget.setAppId(\"app\");", lastScript());
        // Only the exact answer true maps to true. As the results list shows, false and the JSON
        // string "true" both give false.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        connect.isInitializationDone(result);
        assertEquals("window.pelmelixWidget.isIntializationDone();", lastScript());
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        connect.isLoggedIn(result);
        assertEquals("window.pelmelixWidget.isLoggedIn();", lastScript());
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"true\"");
        assertEquals(Arrays.asList(true, false, false), results);
    }

    @Test
    public void pageAnswersReachTheirCallbacks() throws Exception {
        connect.setExternalUserid("u1", collect());
        assertTrue(lastScript().contains("await window.pelmelixWidget.setExternalUserid(\"u1\")"));
        // One-shot answers are unwrapped from data: "ok" passes as is, a missing data gives null,
        // and an object passes as its JSON text, such as {"n":2}.
        page().setExternalUserid("{\"data\":\"ok\"}");
        connect.sendChatMessage(new JSONObject().put("text", "hi"), collect());
        assertTrue(lastScript().contains("await window.pelmelixWidget.sendChatMessage({\"text\":\"hi\"})"));
        page().sendChatMessage("{}");
        connect.getUnreadChatCounts(collect());
        assertTrue(lastScript().contains("await window.pelmelixWidget.getUnreadChatsCount()"));
        page().getUnreadChatCounts("{\"data\":{\"n\":2}}");
        connect.getUser(collect());
        assertTrue(lastScript().contains("await window.pelmelixWidget.getUser()"));
        page().getUser("{\"data\":\"ann\"}");
        // Each one-shot callback is removed once it has been answered.
        assertTrue(pendingCallbacks().isEmpty());

        connect.getRestoreId(collect());
        assertTrue(lastScript().contains("window.pelmelixWidget?.on('user-created'"));
        // getRestoreId passes the whole answer and stays registered, so both r1 and r2 arrive.
        // Together with the unread listener, that leaves two pending callbacks.
        page().getRestoreId("{\"restoreId\":\"r1\"}");
        page().getRestoreId("{\"restoreId\":\"r2\"}");
        connect.onUnreadChatCountsChange(collect());
        page().onUnreadChatCountsChange("3");
        assertEquals(2, pendingCallbacks().size());
        assertEquals(Arrays.asList("ok", null, "{\"n\":2}", "ann", "{\"restoreId\":\"r1\"}", "{\"restoreId\":\"r2\"}", "3"), answers);
    }

    @Test
    public void malformedAnswerThrowsAndKeepsTheCallback() {
        connect.getUser(collect());
        // Parsing fails before the callback is taken out, so it stays pending and receives
        // nothing.
        assertThrows(JSONException.class, () -> page().getUser("not json"));
        assertTrue(pendingCallbacks().containsKey("getUser"));
        assertTrue(answers.isEmpty());
    }

    @Test
    public void unreadListenerIsInjectedWhenThePageFinishes() {
        connect.onUnreadChatCountsChange(collect());
        // The unread listener script is not run at once; it waits for the page to finish loading.
        assertNull(lastScript());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, WIDGET_URL);
        assertTrue(lastScript().contains("window.pelmelixWidget.onUnreadChatCountsChange(function(count)"));
    }

    @Test
    public void pageMessagesOpenACustomTabOrDetachTheWidget() {
        // A tab request with a URL starts a VIEW intent for that URL, aimed at the
        // com.android.chrome package.
        page().handleMessage("{\"action\":\"OPEN_IN_CUSTOM_TAB\",\"url\":\"https://example.org/x\"}");
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://example.org/x", tab.getDataString());
        assertEquals("com.android.chrome", tab.getPackage());

        // An unknown action, a missing url and text that is not JSON are all ignored without
        // error.
        page().handleMessage("{\"action\":\"OTHER\",\"url\":\"https://example.org/x\"}");
        page().handleMessage("{\"action\":\"OPEN_IN_CUSTOM_TAB\"}");
        page().handleMessage("not json");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull(widget.getParent());

        // BACK detaches the widget and turns its back callback off.
        page().handleMessage("{\"action\":\"BACK\"}");
        assertNull(widget.getParent());
        assertFalse(activity.getOnBackPressedDispatcher().hasEnabledCallbacks());
    }

    @Test
    public void linksLoadInsideDownloadOrOpenInACustomTab() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));

        // A URL on the widget domain is loaded inside the WebView and reported as handled.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://widget.chatvendor.example/chat/1")));
        assertEquals("https://widget.chatvendor.example/chat/1", shadowOf(webView).getLastLoadedUrl());

        // A download=true query sends the URL to DownloadManager instead of opening anything. The
        // name report.pdf and the type application/pdf are guessed from the path.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://files.example.org/report.pdf?download=true")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest pdf = shadowOf(downloads.getRequest(0));
        assertEquals("https://files.example.org/report.pdf?download=true", pdf.getUri().toString());
        assertEquals("application/pdf", pdf.getMimeType());
        assertTrue(pdf.getDestination().toString().endsWith("Download/report.pdf"));
        // A link without a file extension is still downloaded.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://files.example.org/file?download=true")));
        assertEquals(2, downloads.getRequestCount());

        // Any other URL opens outside the app, while an empty URL is left to the WebView by
        // returning false.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.org/page")));
        assertEquals("https://example.org/page", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(client.shouldOverrideUrlLoading(webView, request("")));

        // A download started by the page takes its file name from the content disposition, here
        // data.csv, and sends the given user agent.
        shadowOf(webView).getDownloadListener().onDownloadStart("https://files.example.org/get?id=7", "UA/1",
                "attachment; filename=\"data.csv\"", "text/csv", 10);
        ShadowDownloadManager.ShadowRequest csv = shadowOf(downloads.getRequest(2));
        assertEquals("text/csv", csv.getMimeType());
        // User-Agent is the first header because fileDownload adds no other.
        assertEquals("UA/1", csv.getRequestHeaders().get(0).second);
        assertTrue(csv.getDestination().toString().endsWith("Download/data.csv"));
    }

    @Test
    public void chosenFileOrNullGoesBackToThePage() {
        List<Uri[]> chosen = new ArrayList<>();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // Returning true tells the WebView that the app owns the chooser and will answer the
        // callback.
        assertTrue(chrome.onShowFileChooser(webView, chosen::add, null));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // An OK result hands back the chosen URI in a one-element array.
        shadowOf(activity).receiveResult(picker, AppCompatActivity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/1")));

        chrome.onShowFileChooser(webView, chosen::add, null);
        // A cancel answers with null, so the page's pending chooser request is still completed.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                AppCompatActivity.RESULT_CANCELED, null);

        assertArrayEquals(new Uri[]{Uri.parse("content://docs/1")}, chosen.get(0));
        assertNull(chosen.get(1));
    }

    private List<Boolean> promptForLocation(boolean permission, boolean gps) {
        // The widget denies prompts within a second of a denied permission, counted from boot.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        if (permission) {
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // The GPS provider's state decides between allowing the prompt and showing the dialog.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled("gps", gps);
        List<Boolean> allowed = new ArrayList<>();
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://widget.chatvendor.example",
                (origin, allow, retain) -> allowed.add(allow));
        return allowed;
    }

    @Test
    public void locationIsAllowedWithPermissionAndGps() {
        // With permission and GPS both on, the prompt is allowed once, straight away.
        assertEquals(Arrays.asList(true), promptForLocation(true, true));
    }

    @Test
    public void locationWithoutPermissionRequestsIt() {
        // Without permission, the prompt stays unanswered while fine and coarse location are
        // requested.
        assertTrue(promptForLocation(false, true).isEmpty());
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void gpsOffShowsTheDialogWhoseOkOpensSettingsAndCancelDenies() {
        List<Boolean> allowed = promptForLocation(true, false);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // OK opens the location source settings for a result.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", settings.getAction());

        // Back from the settings with GPS still off, the dialog shows again.
        shadowOf(activity).receiveResult(settings, AppCompatActivity.RESULT_CANCELED, null);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Cancel answers the prompt once, with false.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList(false), allowed);
    }

    @Test
    public void paddingFollowsSystemBarsCutoutAndKeyboard() {
        WindowInsetsCompat bars = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(10, 20, 30, 40))
                .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(15, 0, 5, 0)).build();
        WindowInsetsCompat keyboard = new WindowInsetsCompat.Builder(bars)
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300)).build();

        // Without fullScreen, the padding follows the system bars (10, 20, 30, 40), and the 15
        // cutout on the left does not raise the left side.
        ViewCompat.dispatchApplyWindowInsets(widget, bars);
        assertPadding(10, 20, 30, 40);
        ViewCompat.dispatchApplyWindowInsets(widget, keyboard);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        // With the keyboard, the bottom becomes the ime inset of 300 instead of 40 and the left
        // drops to 0. The update lands after a short delay, hence the 200 ms idle.
        assertPadding(0, 20, 30, 300);

        hostWith(new Intent(), true, true);
        ViewCompat.dispatchApplyWindowInsets(widget, bars);
        // In fullScreen the bars add no padding, but the keyboard still pads the bottom by 300.
        assertPadding(0, 0, 0, 0);
        ViewCompat.dispatchApplyWindowInsets(widget, keyboard);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertPadding(0, 0, 0, 300);
    }

    private void assertPadding(int left, int top, int right, int bottom) {
        assertArrayEquals(new int[]{left, top, right, bottom},
                new int[]{widget.getPaddingLeft(), widget.getPaddingTop(), widget.getPaddingRight(), widget.getPaddingBottom()});
    }

    @Test
    public void onlyConnectMessagesAreConnectNotifications() {
        Map<String, Object> message = new HashMap<>();
        // Only a Boolean true under fromConnect counts; the text "true" does not.
        assertFalse(PelmelixConnect.Companion.isPelmelixConnectNotification(message));
        message.put("fromConnect", "true");
        assertFalse(PelmelixConnect.Companion.isPelmelixConnectNotification(message));
        message.put("fromConnect", true);
        assertTrue(PelmelixConnect.Companion.isPelmelixConnectNotification(message));
    }

    @Test
    public void appStartedFromAConnectNotificationOpensTheChatOnItsUrl() {
        // An openURL extra at start loads that URL and shows the chat.
        start(new Intent().putExtra("openURL", "https://widget.chatvendor.example/c/9"));
        assertEquals("https://widget.chatvendor.example/c/9", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, widget.getVisibility());
    }

    @Test
    public void withoutOpenChatOnNotificationClickTheUrlIsLoadedHidden() {
        // Nothing is pending on a plain start. A host that does not open the chat on notification
        // click still loads the URL, keeps the widget invisible and reports the notification as
        // available.
        assertFalse(connect.isConnectNotificationAvailable());
        hostWith(new Intent().putExtra("openURL", "https://widget.chatvendor.example/c/9"), false, false);
        assertTrue(connect.isConnectNotificationAvailable());
        assertEquals("https://widget.chatvendor.example/c/9", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, widget.getVisibility());
    }

    @Test
    public void postMessageIntentPostsItsTextToThePage() {
        // The INTENT_URL text is posted as a quoted JSON string, not run as a script.
        start(new Intent().putExtra(PelmelixConnect.POST_MESSAGE, true).putExtra(PelmelixConnect.INTENT_URL, "window.go()"));
        assertEquals("window.postMessage(\"window.go()\", '*')", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void widgetEventsReachTheirHandlers() {
        List<String> events = new ArrayList<>();
        ConnectInterface connectInterface = ConnectInterface_androidKt.getInterface(new PelmelixConnectEventHandler(
                token -> {
                    events.add("save " + token);
                    return Unit.INSTANCE;
                },
                () -> {
                    events.add("send token");
                    return Unit.INSTANCE;
                }));
        // save_user_token with a token calls the save handler with that token; extra fields are
        // ignored.
        connectInterface.observerEvent("{\"event\":\"save_user_token\",\"token\":\"t1\",\"extra\":1}");
        // save_user_token without a token calls nothing, and notification_token asks for the
        // token. Other events, the text "null" and null itself are dropped.
        connectInterface.observerEvent("{\"event\":\"save_user_token\"}");
        connectInterface.observerEvent("{\"event\":\"notification_token\"}");
        connectInterface.observerEvent("{\"event\":\"other\",\"token\":\"t2\"}");
        connectInterface.observerEvent("null");
        connectInterface.observerEvent(null);
        assertEquals(Arrays.asList("save t1", "send token"), events);
    }

    @Test
    public void greetingNamesThePlatformAndOnlyTheWidgetDomainOpensInside() {
        // The greeting names the platform and the SDK level Robolectric runs at, here 35.
        assertEquals("Hello, Android 35!", new Greeting().greet());
        // Only URLs on the widget domain open inside the widget.
        assertTrue(UrlHandler.INSTANCE.shouldOpenInternally(WIDGET_URL));
        assertFalse(UrlHandler.INSTANCE.shouldOpenInternally("https://example.org/"));
    }
}
