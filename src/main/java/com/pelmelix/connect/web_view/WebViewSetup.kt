/*
 * Sets up a WebView with a chrome client for geolocation prompts and file choosers, a page client
 * for load events, URL handling and downloads, JavaScript settings, a native interface, and the
 * first page load with the device language. The constructor runs clientSetup before registering
 * the activity-result launchers; the clients only use those launchers later, when the page asks
 * for location or a file. A geolocation request parks its callback and origin in fields, and the
 * permission result, the location-settings result or denyLocation answers it later. A nested
 * listener infers the soft keyboard's height from layout passes and reports it as padding.
 */
package com.pelmelix.connect.web_view

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.os.SystemClock
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Lifecycle

import com.pelmelix.connect.AndroidConnectInterface
import com.pelmelix.connect.ConstantsKt.CONNECT_LOG_TAG
import com.pelmelix.connect.GeoLocationUtil
import com.pelmelix.connect.LocationServiceProviderContract
import com.pelmelix.connect.PelmelixConnectConfig
import com.pelmelix.connect.fileDownload
import com.pelmelix.connect.UrlHandlingKt.urlHandling

import java.net.URLConnection
import java.util.Locale

class WebViewSetup(
    val webViewInstance: WebView,
    val context: Context,
    val activity: ComponentActivity,
    val config: PelmelixConnectConfig,
    val view: View,
    val callback: OnBackPressedCallback,
    val setPaddingWithKeyboard: (Int) -> Unit,
    val changed: (Int) -> Unit,
    val onPageReady: () -> Unit = {},
    val onPageReset: () -> Unit = {}
) {
    // The pending geolocation answer, kept until a permission or settings result (or denyLocation)
    // invokes it.
    private var geolocationCallback: GeolocationPermissions.Callback? = null
    private var geolocationOrigin: String? = null
    // The page's file chooser callback, kept until the file picker returns.
    private var mUploadMessages: ValueCallback<Array<Uri>>? = null
    private var filePickerLauncher: ActivityResultLauncher<String>? = null
    // Uptime in milliseconds of the last permission denial; it stays 0 until a denial happens.
    private var locationPermissionDeniedTstamp: Long = 0
    private var requestLocationPermissionLauncher: ActivityResultLauncher<Array<String>>? = null
    private lateinit var settingsLauncher: ActivityResultLauncher<Int?>
    lateinit var geoLocationUtil: GeoLocationUtil
    // Both steps run during construction; registerForActivityResult requires a lifecycle that has
    // not yet reached STARTED.
    init {
        clientSetup()
        registerActivityResultLaunchers()
    }

    private fun clientSetup() {
        val aci = AndroidConnectInterface(activity, view, callback)

        // Set WebChromeClient to handle file uploads
        webViewInstance.webChromeClient = object : WebChromeClient() {

            override fun onGeolocationPermissionsShowPrompt(
                origin: String?,
                callback: GeolocationPermissions.Callback?
            ) {
                // A prompt within a second of a denial is refused without asking again, e.g. a
                // denial at 50000 and a prompt at 50400 give 400, which is under 1000.
                val timeDiff = SystemClock.uptimeMillis() - locationPermissionDeniedTstamp
                if (timeDiff < 1000) {
                    callback!!.invoke(origin, false, false);
                    return
                }

                // Permission plus GPS answers at once; permission without GPS parks the request
                // and asks for GPS; without permission it parks the request and asks for
                // permissions.
                if (GeoLocationUtil.isLocationPermissionGranted(context)) {
                    if (GeoLocationUtil.isGpsEnabled(context)) {
                        callback!!.invoke(origin, true, false)
                    } else {
                        geolocationCallback = callback
                        geolocationOrigin = origin
                        geoLocationUtil.enableGPSIfDisabled()
                    }
                } else if (!GeoLocationUtil.isLocationPermissionGranted(context) || !GeoLocationUtil.isGpsEnabled(context)) {
                    geolocationOrigin = origin
                    geolocationCallback = callback
                    requestLocationPermissions()
                }
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Returning true tells the WebView this callback will be answered, here by the
                // picker's result handler.
                mUploadMessages = filePathCallback

                // Launch the file picker
                filePickerLauncher?.launch("*/*")
                return true
            }
        }

        // Set WebViewClient to handle URLs
        webViewInstance.webViewClient = object : WebViewClient() {

            // This method is called when a page load finishes
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                onPageReady()
            }

            // This method is called when a page starts loading
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                onPageReset()
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // Kotlin's toString on a null url gives the text "null", so url is never null.
                val url = request?.url.toString()
                // Download links also go on to urlHandling, whose result decides whether the
                // WebView loads the URL.
                if (url.contains("download=true")) {
                    // For ".../files/report.pdf?download=true" the name is "report.pdf", and the
                    // MIME type is guessed from that extension, or null when unknown.
                    val fileName = extractFileNameFromUrl(url)
                    val mimeType = fileName?.let { URLConnection.guessContentTypeFromName(it) }
                    activity.runOnUiThread { fileDownload(context, url, "", "", mimeType, fileName) }
                }
                // A true result cancels the WebView's own load of this URL.
                return urlHandling(webViewInstance, url, activity)
            }
        }

        // Configure WebView settings
        webViewInstance.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            loadsImagesAutomatically = true
            javaScriptCanOpenWindowsAutomatically = true
        }

        // Add the JavaScript interface for native-web communication
        webViewInstance.addJavascriptInterface(aci, "ConnectInterface")

        // Load the initial URL with the language parameter
        val configUrl = config.getConfigUrl(null)
        val languageTag = Locale.getDefault().language // Example: "en", "fr", "es"
        // The language is appended with "&", e.g. a configUrl of ".../start?app=1" with French
        // becomes ".../start?app=1&nativeLn=fr".
        val refinedUrl = "$configUrl&nativeLn=${languageTag ?: "en"}"

        webViewInstance.loadUrl(refinedUrl)

        webViewInstance.setDownloadListener { downloadUri, userAgent, contentDisposition, mimetype, contentLength ->
            fileDownload(
                context,
                downloadUri,
                userAgent,
                contentDisposition,
                mimetype
            )
        }
    }

    // Registers the permission and location-settings launchers and builds GeoLocationUtil with
    // denyLocation as its fallback; an exception here is only printed.
    private fun geoLocation() {
        try {
            requestLocationPermissionLauncher = activity.registerForActivityResult(
                ActivityResultContracts.RequestMultiplePermissions(),
                ::onLocationPermissionResult
            )
            settingsLauncher = activity.registerForActivityResult(
                LocationServiceProviderContract() as ActivityResultContract<Int?, Int>,
                ::onLocationStateChanged
            )

            geoLocationUtil = GeoLocationUtil(activity, settingsLauncher) {
                denyLocation()
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // The result map is ignored; permission and GPS state are read fresh from GeoLocationUtil.
    private fun onLocationPermissionResult(permissions: Map<String, Boolean>) {
        if (GeoLocationUtil.isLocationPermissionGranted(context)) {
            if (GeoLocationUtil.isGpsEnabled(context)) {
                geolocationCallback?.invoke(geolocationOrigin, true, false)
                return
            }
            if (!GeoLocationUtil.isGpsEnabled(context)) {
                geoLocationUtil.enableGPSIfDisabled()
            }
            return
        }

        // Stamping the denial makes onGeolocationPermissionsShowPrompt refuse further prompts for
        // the next second.
        locationPermissionDeniedTstamp = SystemClock.uptimeMillis()
        // With GPS off the GPS request comes first, and its result leads back through
        // onLocationStateChanged; with GPS on the page is refused.
        if (!GeoLocationUtil.isGpsEnabled(context)) {
            geoLocationUtil.enableGPSIfDisabled()
        } else if (GeoLocationUtil.isGpsEnabled(context) && !GeoLocationUtil.isLocationPermissionGranted(context)) {
            geolocationCallback?.invoke(geolocationOrigin, false, false)
        }
        Toast.makeText(
            context,
            "Please accept location permission for better experience",
            Toast.LENGTH_SHORT
        )
            .show()
    }

    // Runs when the location-settings screen returns; the Int result is ignored and state is
    // rechecked.
    private fun onLocationStateChanged(isChanged: Int) {
        // Checks GPS first, then permission, and answers the page only once both hold.
        if (!GeoLocationUtil.isGpsEnabled(context)) {
            geoLocationUtil.enableGPSIfDisabled()
        } else if (!GeoLocationUtil.isLocationPermissionGranted(context)) {
            requestLocationPermissions()
        } else if (GeoLocationUtil.isGpsEnabled(context)) {
            geolocationCallback?.invoke(geolocationOrigin, true, false)
        }
    }

    // Refuses the parked request without clearing it.
    private fun denyLocation() {
        geolocationCallback?.invoke(geolocationOrigin, false, false)
    }


    // INITIALIZED is the lowest state but DESTROYED, so this only skips a destroyed activity.
    private fun registerActivityResultLaunchers() {
        if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED)) {
            filePickerLauncher =
                activity.registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
                    if (uri != null) {
                        mUploadMessages?.onReceiveValue(arrayOf(uri))
                    } else {
                        // Passing null tells the WebView the file choice was cancelled.
                        mUploadMessages?.onReceiveValue(null)
                    }
                }

            geoLocation()

            // The listener only logs; padding changes go through setPaddingWithKeyboard.
            KeyboardVisibilityListener(view, setPaddingWithKeyboard,changed).setOnKeyboardVisibilityChangeListener(object :
                    KeyboardVisibilityListener.OnKeyboardVisibilityChangeListener {
                    override fun onKeyboardVisibilityChanged(isVisible: Boolean) {
                        Log.d(CONNECT_LOG_TAG, "Keyboard is visible : $isVisible")
                    }
                })
        }
    }

    // Takes the last path segment before any query, e.g. "a/b/report.pdf?x=1" gives "report.pdf";
    // a segment without a dot, or an empty one from a trailing slash, gives null.
    fun extractFileNameFromUrl(url: String): String? {
        val fileName = url.substringBefore("?").split("/").lastOrNull()
        return if (fileName != null && fileName.contains('.')) fileName else null
    }

    // Depends on geoLocation having registered the permission launcher.
    fun requestLocationPermissions() {
        requestLocationPermissionLauncher!!.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        )
    }

    // Infers keyboard visibility from the window's visible frame on each layout pass and turns it
    // into bottom padding.
    class KeyboardVisibilityListener(
        private val view: View,
        private val setPaddingWithKeyboard: (Int) -> Unit,
        private val changed: (Int) -> Unit
    ) {
        private var isKeyboardVisible = false
        private var listener: OnKeyboardVisibilityChangeListener? = null

        interface OnKeyboardVisibilityChangeListener {
            fun onKeyboardVisibilityChanged(isVisible: Boolean)
        }

        private fun registerKeyboardVisibilityListener() {
            // These locals live in the layout listener's closure, so they persist across layout
            // passes.
            var _previousKeyboardHeight = 0
            var isMotionChanged = false

            view.viewTreeObserver.addOnGlobalLayoutListener {
                val r = Rect()
                view.getWindowVisibleDisplayFrame(r)
                val height = view.height
                // The part of the view below the visible frame is taken as keyboard height.
                val keypadHeight = height - r.bottom

                // For a 2000 px view with a visible bottom of 1200, keypadHeight is 800, above the
                // 300 threshold, so the keyboard counts as shown.
                val isVisible = keypadHeight > height * 0.15

                // Catches a height change while the keyboard stays up, e.g. 800 to 900 when a
                // suggestion bar appears, so padding is updated.
                isMotionChanged = (isKeyboardVisible && (_previousKeyboardHeight != 0) && _previousKeyboardHeight != keypadHeight)

                if (isMotionChanged || isVisible != isKeyboardVisible) {
                    isKeyboardVisible = isVisible
                    listener?.onKeyboardVisibilityChanged(isVisible)
                    if (isKeyboardVisible) {
                        // Padding follows the keyboard height, and the height is kept for the next
                        // comparison.
                        setPaddingWithKeyboard(keypadHeight)
                        _previousKeyboardHeight = keypadHeight
                    } else {
                        // A hidden keyboard resets the padding to 0.
                        setPaddingWithKeyboard(0)
                        _previousKeyboardHeight = keypadHeight
                    }
                }

            }
        }

        /**
         * Each call adds another global layout listener, so it is meant to be called once per
         * instance.
         */
        fun setOnKeyboardVisibilityChangeListener(listener: OnKeyboardVisibilityChangeListener) {
            this.listener = listener
            registerKeyboardVisibilityListener()
        }
    }
}
