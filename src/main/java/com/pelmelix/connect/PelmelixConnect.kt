/*
 * Shows a chat widget page in a WebView as an overlay on the hosting activity's decor view, and
 * passes calls between the app and the page's JavaScript. The constructor inflates the overlay,
 * attaches it hidden and registers a back-press callback. showConversation reveals the overlay,
 * closeSdk hides it and destroy tears it down. Padding for system bars, cutouts and the keyboard
 * is recomputed in coroutines on one scope, and each new computation cancels the pending ones.
 * Bridge methods either read the evaluateJavascript result directly or store a callback in the
 * shared pendingCallbacks map, under the same name as the ConnectInterface method their script
 * calls. The companion object turns push messages into notifications whose openURL extra
 * handleIntent later loads.
 */
package com.pelmelix.connect

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.webkit.WebBackForwardList
import android.webkit.WebView
import android.widget.LinearLayout

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.pelmelix.connect.ConstantsKt.CONNECT_LOG_TAG
import com.pelmelix.connect.UtilsKt.getJsCodeToPostMessage
import com.pelmelix.connect.UtilsKt.getJsonObjForLogin
import com.pelmelix.connect.UtilsKt.getJsonObjForLogout
import com.pelmelix.connect.UtilsKt.getJsonObjForSettingUser
import com.pelmelix.connect.web_view.WebViewSetup

import java.util.LinkedHashMap
import java.util.Locale

import kotlin.random.Random

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import org.json.JSONObject

/**
 * All setup happens in init. config supplies the widget URL and is handed to WebViewSetup.
 * fullScreen decides whether system-bar insets become padding, and openChatOnNotificationClick
 * decides whether handleIntent reveals the overlay.
 */
class PelmelixConnect(
    config: PelmelixConnectConfig,
    context: Context,
    private val compatActivity: AppCompatActivity,
    val openChatOnNotificationClick: Boolean = true,
    val fullScreen: Boolean
) {

    /**
     * Set true and false by the lambdas given to WebViewSetup. It gates injectUnreadChatListener
     * so the listener script is not run before the page exists.
     */
    private var isPageLoaded: Boolean = false

    /**
     * Set only when an openURL intent arrives while openChatOnNotificationClick is false.
     * isConnectNotificationAvailable reports it, and nothing shown ever clears it.
     */
    private var notificationRetrievedUrl: String? = null

    /**
     * Padding jobs run here. Each new job first cancels the scope's children, so an older job
     * still in its 200 ms delay cannot overwrite newer padding.
     */
    private lateinit var scope: CoroutineScope

    private lateinit var view: View

    private lateinit var params: LinearLayout.LayoutParams
    private lateinit var baseUrlWithToken: String
    /**
     * Nullable because destroy sets it to null. Calls made through ?. after that do nothing.
     */
    private var webView: WebView? = null

    /**
     * Created disabled. showConversation enables it and closeSdk disables it, so while the overlay
     * is hidden, back presses reach the host activity.
     */
    val callback: OnBackPressedCallback

    init {

        // Inflated with no root, so the XML root's layout params are dropped. params below
        // supplies match_parent for the decor view.
        view = LayoutInflater.from(compatActivity).inflate(R.layout.custom_view, null)
        params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        // Main.immediate runs a launch started on the main thread synchronously until its first
        // suspension. The no-keyboard padding is therefore applied inside the insets callback
        // itself.
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        // For a device language of "fr", the config URL gets "&nativeLn=fr" appended.
        baseUrlWithToken =
            config.getConfigUrl(null) + "&nativeLn=" + (Locale.getDefault().language ?: "en")

        callback = object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() {
                try {
                    Log.d(CONNECT_LOG_TAG, "Connect back callback")
                    // If the WebView has history, this goes back one page. Otherwise the overlay
                    // is hidden.
                    if (webView != null && webView!!.canGoBack()
                    ) {
                        // Runs first so that trailing history entries with the same URL are
                        // skipped. The goBack that follows then leaves the page instead of landing
                        // on the same URL again.
                        removeMultipleSamePage()
                        webView?.goBack()
                    } else {
                        closeSdk(compatActivity)
                        // remove() detaches the callback from the dispatcher. showConversation
                        // registers it again through backPressHandler.
                        remove()
                    }
                } catch (e: NullPointerException) {
                    Log.e(
                        "CONNECT_LOG_TAG",
                        " NullPointerException on handleOnBackPressed - " + e.message
                    )
                } catch (e: Exception) {
                    Log.d(CONNECT_LOG_TAG, "handleMessage error - " + e.message)
                }
            }
        }


        // Gravity only matters if the overlay is smaller than the decor view. Both dimensions are
        // match_parent.
        params.gravity = Gravity.BOTTOM


        webView = view.findViewById(R.id.webView)

        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val displayCutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
            val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
            val isKeyboardVisible = imeInsets.bottom > 0

            // Cancels delayed padding jobs from earlier insets and from setPadding, so only the
            // latest measurement is applied.
            scope.coroutineContext.cancelChildren()
            scope.launch {
                // Keyboard hidden: full screen gets no padding, and otherwise every system-bar
                // side is padded.
                if (!isKeyboardVisible) {
                    if (fullScreen) {
                        v.setPadding(0, 0, 0, 0)
                    } else {
                        v.setPadding(
                            systemBars.left,
                            systemBars.top,
                            systemBars.right,
                            systemBars.bottom
                        )
                    }
                    return@launch
                }

                // Wait for the keyboard animation to settle
                delay(200)

                if (fullScreen) {
                    // Full screen with the keyboard shown pads only the bottom, by the IME height.
                    v.setPadding(0, 0, 0, imeInsets.bottom)
                } else {
                    // Side insets are dropped when they are smaller than the cutout on that side
                    val right =
                        if (systemBars.right < displayCutout.right) 0 else systemBars.right
                    val left =
                        if (systemBars.left >= displayCutout.left) systemBars.left else 0
                    // Example: a navigation bar inset of 48 and an IME inset of 900 give a bottom
                    // padding of 900.
                    val bottom = maxOf(systemBars.bottom, imeInsets.bottom)
                    v.setPadding(left, systemBars.top, right, bottom)
                }
            }
            // The insets are returned unconsumed, so child views such as the WebView still receive
            // them.
            insets
        }


        // The first lambda receives a height. A positive height is passed to setPadding as
        // keyboardPadding, which adds the 200 ms delay. Zero or less recomputes padding with no
        // keyboard value. The second lambda ignores its argument.
        WebViewSetup(
            webView!!,
            context,
            compatActivity,
            config,
            view,
            callback,
            { height ->
                if (height > 0) {
                    setPadding(compatActivity, height)
                } else {
                    setPadding(compatActivity)
                }
            },
            { _ -> },
            {
                isPageLoaded = true
                // A listener registered before the page finished loading is injected here.
                // Listeners registered later are injected directly by onUnreadChatCountsChange.
                if (pendingCallbacks.containsKey("onUnreadChatCountsChange")) {
                    injectUnreadChatListener()
                }
            },
            {
                // Cleared so that listener injection waits for the next load.
                isPageLoaded = false
            }
        )


        // Attached hidden, and neither clickable nor focusable, so the host screen stays usable
        // until showConversation.
        view.visibility = View.INVISIBLE
        view.isClickable = false
        view.isFocusable = false


        // A view just inflated with no root has no parent, so it is added to the decor view here.
        if (view.parent == null) {
            val decorView: ViewGroup =
                compatActivity.window.decorView as ViewGroup// this refers to hosting activity
            decorView.addView(view, params)
        }


        if (webView != null) {
            webView?.onResume()
        }
        if (webView != null) {
            webView?.resumeTimers()
        }

        backPressHandler()
        // Handles the intent that launched the activity, so a notification tap that started the
        // app opens its URL. webView!! throws if the layout has no webView id.
        handleIntent(compatActivity.intent, webView!!)


    }


    /**
     * On API 30+ this is the window bounds height minus the bottom system-bar inset: 2400 − 63 =
     * 2337. Older versions return the display's heightPixels, which does not subtract the bars.
     */
    private fun getUsableHeight(activity: Activity): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics = activity.windowManager.currentWindowMetrics
            val systemBarsInsets = windowMetrics.windowInsets
                .getInsets(WindowInsets.Type.systemBars())
            val screenHeight = windowMetrics.bounds.height()
            val bottomMargin = systemBarsInsets.bottom
            screenHeight - bottomMargin
        } else {
            val displayMetrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
            displayMetrics.heightPixels
        }
    }

    private fun backPressHandler() {
        // Registered with the activity as lifecycle owner, so the dispatcher drops it when the
        // activity is destroyed. This runs from init and from every showConversation.
        compatActivity.onBackPressedDispatcher.addCallback(compatActivity, callback)
    }

    private fun resetScope() {
        // Once cancelled, a scope launches nothing, so a new scope must replace it before later
        // padding jobs can run.
        scope.cancel()
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    }


    fun showConversation(activity: Activity) {
        val decorView: ViewGroup = activity.window.decorView as ViewGroup
        // Removing and re-adding makes the overlay the last child of the decor view, so it draws
        // above views the host added since.
        if (view.parent != null) {
            decorView.removeView(view)
        }
        decorView.addView(view, params)
        view.visibility = View.VISIBLE


        view.isClickable = true
        view.isFocusable = true
        callback.isEnabled = true
        if (webView != null) {
            webView?.onResume()
        }
        if (webView != null) {
            webView?.resumeTimers()
        }

        // Calling this on an already injected page only resends the stored count, so showing the
        // overlay refreshes the app's unread value.
        if (isPageLoaded && pendingCallbacks.containsKey("onUnreadChatCountsChange")) {
            injectUnreadChatListener()
        }

        // Full-screen overlays skip this, leaving padding to the insets listener and the
        // WebViewSetup height lambda.
        if (!fullScreen) {
            setPadding(activity)
        }
        backPressHandler()


    }

    /**
     * Shares the scope with the insets listener, and each launch cancels the other's pending job.
     * A positive keyboardPadding only adds the 200 ms delay on API 30+. The padding values
     * themselves come from the current window insets there.
     */
    fun setPadding(activity: Activity, keyboardPadding: Int? = null) {

        scope.coroutineContext.cancelChildren()
        scope.launch {
            if ((keyboardPadding ?: 0) > 0) {
                delay(200)
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

                val windowMetrics = activity.windowManager.currentWindowMetrics
                val insets = windowMetrics.windowInsets
                val systemBars = insets.getInsets(WindowInsets.Type.systemBars())
                val ime = insets.getInsets(WindowInsets.Type.ime())

                val keyboardVisible = ime.bottom > 0

                if (fullScreen) {
                    // Always reserve keyboard space when keyboard is visible
                    val bottom = if (keyboardVisible) ime.bottom else 0

                    // Example: an IME inset of 850 gives a bottom padding of 850 when the keyboard
                    // is visible, and 0 when it is not.
                    view.setPadding(0, 0, 0, bottom)

                } else {
                    // Use the larger of the system bar and keyboard insets at the bottom
                    val bottomPadding = maxOf(systemBars.bottom, ime.bottom)

                    // Side padding is always 0 here, unlike the insets listener, which keeps the
                    // system-bar sides.
                    view.setPadding(
                        0,
                        systemBars.top,
                        0,
                        bottomPadding
                    )
                }

            } else {

                // Below API 30, bar heights come from framework dimension resources. A missing
                // resource counts as 0.
                val resources = activity.resources

                val navResId = resources.getIdentifier(
                    "navigation_bar_height",
                    "dimen",
                    "android"
                )

                val navigationHeight =
                    if (navResId > 0)
                        resources.getDimensionPixelSize(navResId)
                    else 0

                val statusResId = resources.getIdentifier(
                    "status_bar_height",
                    "dimen",
                    "android"
                )

                val statusHeight =
                    if (statusResId > 0)
                        resources.getDimensionPixelSize(statusResId)
                    else 0

                // The secure navigation_mode setting is read with 0 as the default. Only a value
                // of 2 selects the zero-padding branch below.
                val isGestureNav =
                    Settings.Secure.getInt(
                        activity.contentResolver,
                        "navigation_mode",
                        0
                    ) == 2

                // Example: keyboardPadding 700 gives 700. A null value falls back to the
                // navigation bar height.
                val bottomInset = keyboardPadding ?: navigationHeight

                if (fullScreen) {
                    // Full screen pads only the bottom, by the keyboard height, or 0 when none was
                    // passed.
                    view.setPadding(
                        0,
                        0,
                        0,
                        keyboardPadding ?: 0
                    )
                } else if (isGestureNav && keyboardPadding == null) {
                    // With that navigation mode and no keyboard, even the status bar gets no
                    // padding.
                    view.setPadding(0, 0, 0, 0)
                } else {
                    view.setPadding(
                        0,
                        statusHeight,
                        0,
                        bottomInset
                    )
                }
            }
        }
    }


    /**
     * The overlay stays attached to the decor view, only GONE. The WebView is paused, but its
     * timers are not, and showConversation resumes both.
     */
    fun closeSdk(activity: Activity) {
        view.visibility = View.GONE
        view.isClickable = false
        view.isFocusable = false
        callback.isEnabled = false
        if (webView != null) {
            webView?.onPause()
        }
    }

    fun destroy() {
        // After cancel, setPadding launches on this scope run nothing.
        scope.cancel()

        (view.parent as? ViewGroup)?.removeView(view)
        webView?.stopLoading()
        webView?.destroy()
        // Setting null makes later bridge calls no-ops. Code that uses webView!!, such as
        // handleIntent's caller in init, would throw instead.
        webView = null
        // pendingCallbacks lives in the companion object, so this also drops callbacks that other
        // instances registered.
        pendingCallbacks.clear()
    }

    /**
     * The message JSON is built by the helpers. post queues the evaluation on the WebView's UI
     * thread, so this can be called from any thread.
     */
    fun setUser(user: PelmelixConnectUser) {

        val jsonObj = getJsonObjForSettingUser(user)
        val js = getJsCodeToPostMessage(jsonObj)

        webView?.post { webView?.evaluateJavascript(js, null) }


    }

    fun logout() {
        val jsonObj = getJsonObjForLogout()
        val js = getJsCodeToPostMessage(jsonObj)

        webView?.post { webView?.evaluateJavascript(js, null) }

    }


    @Throws(Exception::class)
    fun login(user: PelmelixConnectUser) {

        val jsonObj = getJsonObjForLogin(user)
        val js = getJsCodeToPostMessage(jsonObj)

        webView?.post { webView?.evaluateJavascript(js, null) }


    }


    /**
     * Sends an object with type pelmelix_connect and fcmToken through the same postMessage path as
     * setUser.
     */
    fun setPushRegistrationToken(token: String) {

        Log.d(CONNECT_LOG_TAG, "Register Token")

        val map = mapOf(
            "type" to JsonPrimitive("pelmelix_connect"),
            "fcmToken" to JsonPrimitive(token)
        )

        val jsonObj = JsonObject(map)
        val js = getJsCodeToPostMessage(jsonObj)

        webView?.post { webView?.evaluateJavascript(js, null) }

    }

    /**
     * The JSONObject's toString is inserted as a JavaScript object literal. Unlike the posted
     * calls, this evaluates immediately, and WebView requires that on the UI thread.
     */
    fun widgetLogin(settings: JSONObject) {
        val js = "window.pelmelixWidget.login($settings);"
        webView?.evaluateJavascript(js, null)
    }

    fun widgetLogout() {
        try {
            // The script awaits the widget's logout and then reloads the whole page.
            webView?.evaluateJavascript(
                "        (async () => {\n\nawait window.pelmelixWidget.logout().then((res) => {\n    console.log(\"res\", res);\n    window.location.reload();\n})\n            })()",
                null
            )
        } catch (e: Exception) {
            e.message
        }

    }

    fun setWidgetConfig(settings: JSONObject) {
        val js = "window.pelmelixWidget.setWidgetConfig($settings);"
        webView?.evaluateJavascript(js, null)
    }


    /**
     * The id is quoted into a JavaScript string literal. evaluateJavascript returns the result as
     * JSON text, so only a boolean true yields "true". A returned string "true" arrives as
     * "\"true\"" and reports false.
     */
    fun setAppId(appId: String, callback: (Boolean) -> Unit) {
        val js = "window.pelmelixWidget.setAppId(${JSONObject.quote(appId)});"
        webView?.evaluateJavascript(js) { result ->
            if (result == "true") {
                callback(true)
            } else {
                callback(false)
            }
        }
    }

    fun setExternalUserid(externalUserId: String, callback: (String) -> Unit) {
        // put replaces any earlier callback under this key, so only the latest caller is answered.
        pendingCallbacks.put("setExternalUserid", callback)
        // The result is stringified twice. A widget result of {id:1} reaches ConnectInterface as
        // {"data":"{\"id\":1}"}.
        val js = """
            (async () => {
              window.ConnectInterface.setExternalUserid(JSON.stringify({
                                           data: JSON.stringify(await window.pelmelixWidget.setExternalUserid(${JSONObject.quote(externalUserId)}))
                                       }))
            
            })()
        """.trimIndent()
        webView?.evaluateJavascript(js, null)
    }

    fun setUserDetails(userDetails: JSONObject) {
        val js = "window.pelmelixWidget.setUserDetails($userDetails);"
        webView?.evaluateJavascript(js, null)
    }

    fun isInitializationDone(callback: (Boolean) -> Unit) {
        val js = "window.pelmelixWidget.isIntializationDone();"
        // Same JSON-text rule as setAppId: only a boolean true result reports true.
        webView?.evaluateJavascript(js) { result ->
            if (result == "true") {
                callback(true)
            } else {
                callback(false)
            }
        }
    }

    fun setChatId(chatId: String) {
        // quote escapes the id for JavaScript. trimIndent has no effect on this single line.
        val js = "window.pelmelixWidget.openWidget(${JSONObject.quote(chatId)});".trimIndent()
        webView?.evaluateJavascript(js, null)
    }

    fun isLoggedIn(callback: (Boolean) -> Unit) {
        val js = "window.pelmelixWidget.isLoggedIn();"
        // Same JSON-text rule as setAppId: only a boolean true result reports true.
        webView?.evaluateJavascript(js) { result ->
            if (result == "true") {
                callback(true)
            } else {
                callback(false)
            }
        }
    }

    fun onUnreadChatCountsChange(callback: (String) -> Unit) {
        pendingCallbacks.put("onUnreadChatCountsChange", callback)
        // If the page is not loaded yet, the load lambda in init injects the listener later.
        if (isPageLoaded) {
            injectUnreadChatListener()
        }

    }

    /**
     * Injects unread chat listener JavaScript into the WebView.
     * Called when page is loaded and when listener is registered.
     */
    private fun injectUnreadChatListener() {
        // The script is idempotent. Once its window flag is set, a rerun only resends the last
        // integer count. If the widget API is missing, it retries attach every 500 ms until it
        // succeeds. Only integer counts are forwarded, as a JSON number string such as "3".
        val js = "(function () {\n" +
                "\n" +
                "    // If already injected \u2192 return stored count only\n" +
                "    if (window.w2nUnreadListenerInjected) {\n" +
                "        if (typeof window.w2nLastUnreadCount === \"number\" && Number.isInteger(window.w2nLastUnreadCount)) {\n" +
                "            window.ConnectInterface.onUnreadChatCountsChange(\n" +
                "                JSON.stringify(window.w2nLastUnreadCount)\n" +
                "            );\n" +
                "        }\n" +
                "        return;\n" +
                "    }\n" +
                "\n" +
                "    function isValidCount(count) {\n" +
                "        return typeof count === \"number\" && Number.isInteger(count);\n" +
                "    }\n" +
                "\n" +
                "    function attach() {\n" +
                "        if (!window.pelmelixWidget || typeof window.pelmelixWidget.onUnreadChatCountsChange !== 'function') {\n" +
                "            return false;\n" +
                "        }\n" +
                "\n" +
                "        window.w2nUnreadListenerInjected = true;\n" +
                "        window.w2nLastUnreadCount = 0;\n" +
                "\n" +
                "        window.pelmelixWidget.onUnreadChatCountsChange(function(count) {\n" +
                "\n" +
                "            if (!isValidCount(count)) return;\n" +
                "\n" +
                "            window.w2nLastUnreadCount = count;\n" +
                "\n" +
                "            // \u2705 ONLY count sent\n" +
                "            window.ConnectInterface.onUnreadChatCountsChange(\n" +
                "                JSON.stringify(count)\n" +
                "            );\n" +
                "        });\n" +
                "\n" +
                "        // Send initial count\n" +
                "        if (typeof window.pelmelixWidget.getUnreadChatsCount === 'function') {\n" +
                "            Promise.resolve(window.pelmelixWidget.getUnreadChatsCount())\n" +
                "                .then(function(count) {\n" +
                "\n" +
                "                    if (!isValidCount(count)) return;\n" +
                "\n" +
                "                    window.w2nLastUnreadCount = count;\n" +
                "\n" +
                "                    // \u2705 ONLY count sent\n" +
                "                    window.ConnectInterface.onUnreadChatCountsChange(\n" +
                "                        JSON.stringify(count)\n" +
                "                    );\n" +
                "                });\n" +
                "        }\n" +
                "\n" +
                "        return true;\n" +
                "    }\n" +
                "\n" +
                "    if (attach()) return;\n" +
                "\n" +
                "    const interval = setInterval(function () {\n" +
                "        if (attach()) {\n" +
                "            clearInterval(interval);\n" +
                "        }\n" +
                "    }, 500);\n" +
                "\n" +
                "})();"
        // Posted so that calls from non-UI threads still evaluate on the WebView's thread.
        webView?.post(
            Runnable {
                webView?.evaluateJavascript(js, null)
            })
    }

    fun sendChatMessage(messageContent: JSONObject, callback: (String) -> Unit) {
        pendingCallbacks.put("sendChatMessage", callback)
        // messageContent is inserted as an object literal. The awaited result goes into data
        // unstringified, unlike setExternalUserid.
        val js = """
            (async () => {
                  window.ConnectInterface.sendChatMessage(JSON.stringify({
                                           data: await window.pelmelixWidget.sendChatMessage($messageContent)
                                      }))
            })()
        """.trimIndent()
        webView?.evaluateJavascript(js, null)
    }

    fun getUnreadChatCounts(callback: (String) -> Unit) {
        pendingCallbacks.put("getUnreadChatCounts", callback)
        // A count of 3 reaches ConnectInterface as {"type":"user","data":"3"}.
        val fCode =
            "(async () => {\n     window.ConnectInterface.getUnreadChatCounts(JSON.stringify({\n                               type: \"user\",\n                               data: JSON.stringify(await window.pelmelixWidget.getUnreadChatsCount())\n                           }))\n})()"
        webView?.evaluateJavascript(fCode, null)
    }

    fun getRestoreId(callback: (String) -> Unit) {
        pendingCallbacks.put("getRestoreId", callback)
        // Registers a listener for the user-created event rather than requesting a value, so the
        // callback can fire on each event. Each call adds another listener. If pelmelixWidget is
        // absent, optional chaining registers nothing.
        val js =
            "   window.pelmelixWidget?.on('user-created', (data) => { \n    " + "window." + "ConnectInterface.getRestoreId(JSON.stringify(data));\n});"
        webView?.evaluateJavascript(js, null)
    }

    fun getUser(callback: (String) -> Unit) {
        pendingCallbacks.put("getUser", callback)
        // The awaited user object is stringified once, with no data wrapper.
        val js =
            "(async () => {\n     window.ConnectInterface.getUser(JSON.stringify(await window.pelmelixWidget.getUser())\n                           )\n})()"
        webView?.evaluateJavascript(js, null)
    }


    /**
     * The openURL extra either loads the URL and reveals the overlay, or loads it in the
     * background and records it for isConnectNotificationAvailable.
     */
    internal fun handleIntent(intent: Intent, webview: WebView) {
        if (intent.hasExtra("openURL")) {
            if (openChatOnNotificationClick) {
                webview.loadUrl(compatActivity.intent.getStringExtra("openURL").toString())
                showConversation(compatActivity)
            } else {
                notificationRetrievedUrl =
                    compatActivity.intent.getStringExtra("openURL").toString()
                webview.loadUrl(notificationRetrievedUrl!!)
            }

        }

        if (intent.hasExtra(POST_MESSAGE)) {
            val eventData = intent.getStringExtra(INTENT_URL)
            // The extra is quoted into a JavaScript string and dispatched to the page with
            // window.postMessage and target origin '*'.
            webview.evaluateJavascript("window.postMessage(${JSONObject.quote(eventData.toString())}, '*')", null)
        }

    }

    fun isConnectNotificationAvailable(): Boolean {
        return !notificationRetrievedUrl.isNullOrEmpty()
    }

    /**
     * Counts the history entries directly behind the current one that share its URL, then goes
     * back that many times. Example: for history [A, B, B, B] with index 3, entries 2 and 1 match
     * and entry 0 differs, so steps is 2. The steps < currentIndex bound keeps every index at 0 or
     * above.
     */
    fun removeMultipleSamePage() {

        try {
            val wView: WebView = webView!!
            val history: WebBackForwardList = wView.copyBackForwardList()
            val historyCurrentPosition = history.currentIndex

            if (historyCurrentPosition > 0) {
                var steps = 0
                while (steps < historyCurrentPosition) {
                    val url: String? = history.getItemAtIndex(historyCurrentPosition).url
                    val url1: String? = history.getItemAtIndex(historyCurrentPosition - (steps + 1)).url
                    if (url != null && url1 != null && url == url1) {
                        steps++
                    } else {
                        break
                    }
                }
                if (steps != 0) {
                    var x = 0
                    while (x < steps) {
                        webView?.goBack()
                        x++
                    }
                }
            }
        } catch (ex: Exception) {
            // Failures, including the NullPointerException from webView!! after destroy, are only
            // printed.
            ex.printStackTrace()

        }
    }


    companion object {

        /**
         * Extra keys read by handleIntent: POST_MESSAGE marks the intent, and INTENT_URL holds the
         * message text.
         */
        const val INTENT_URL = "URL"
        const val POST_MESSAGE = "POST_MESSAGE"

        /**
         * Storage for pending JavaScript callbacks.
         * NOTE: Static map shared across all PelmelixConnect instances.
         */
        internal val pendingCallbacks: MutableMap<String, (String) -> Unit> = LinkedHashMap()


        /**
         * Builds a notification only for messages whose fromConnect entry is Boolean true, and
         * only on API 26+. Below that nothing is posted. className!! and Class.forName throw when
         * the app has no launch activity.
         */
        @Throws(ClassNotFoundException::class)
        fun handlePelmelixConnectNotification(
            message: Map<String, Any?>,

            context: Context,
        ) {
            if (message["fromConnect"] != null && message["fromConnect"] == true) {
                // A missing title or body becomes the text "null" through toString.
                val title = message["title"].toString()
                val body = message["body"].toString()
                // A deepLink that is not a String is ignored.
                val deepLink = message["deepLink"] as? String

                val notificationManager: NotificationManager =
                    context.applicationContext.getSystemService(
                        Context.NOTIFICATION_SERVICE
                    ) as NotificationManager

                val launchIntent =
                    context.packageManager.getLaunchIntentForPackage(context.packageName)
                val className = launchIntent?.component?.className

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val channel = NotificationChannel(
                        "pelmelix connect",
                        "pelmelix connect", NotificationManager.IMPORTANCE_HIGH
                    )

                    // The intent targets the launcher activity. SINGLE_TOP with CLEAR_TOP delivers
                    // it to an existing instance at the top instead of starting a new one.
                    val intent = Intent(context, Class.forName(className!!))
                    intent.flags =
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP

                    if (deepLink != null) {
                        intent.putExtra("openURL", deepLink)
                    }

                    // Also used as the notification id
                    val notificationId = Random.nextInt() + Random.nextInt()

                    // A distinct request code keeps each PendingIntent separate, because extras
                    // alone do not distinguish PendingIntents. The random sum may overflow Int,
                    // but that only wraps to another value.
                    val pendingIntent = PendingIntent.getActivity(
                        context,
                        notificationId,
                        intent,
                        PendingIntent.FLAG_IMMUTABLE // api level 23+
                    )


                    // The small icon is looked up by the drawable name "notification" in the app
                    // package. getIdentifier returns 0 if no such drawable exists.
                    val builder = NotificationCompat.Builder(context, "pelmelix connect")
                        .setSmallIcon(
                            context.getResources().getIdentifier(
                                "notification",
                                "drawable",
                                context.getPackageName()
                            )
                        )
                        .setContentTitle(title)
                        .setContentText(body)
                        .setVibrate(longArrayOf(800, 700, 800, 700))
                        .setLights(1, 1, 1)
                        .setContentIntent(pendingIntent)
                        .setPriority(
                            NotificationCompat.PRIORITY_HIGH
                        )
                        .setAutoCancel(true)
                        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)


                    // Creating a channel that already exists with this id is allowed, and it keeps
                    // the user's settings for that channel.
                    notificationManager.createNotificationChannel(channel)
                    notificationManager.notify(notificationId, builder.build())

                }
            }

        }


         fun isPelmelixConnectNotification(message: Map<String, Any?>): Boolean {
             // Same test as handlePelmelixConnectNotification: a String "true" or any other
             // non-Boolean value does not match.
             return message["fromConnect"] == true
         }
    }

}
