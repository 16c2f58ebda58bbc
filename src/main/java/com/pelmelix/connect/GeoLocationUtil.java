/*
 * Prompts the user to turn on GPS when the GPS provider is off. enableGPSIfDisabled shows a dialog
 * only in that case; Ok launches the caller-supplied settings launcher, Cancel dismisses and runs
 * the caller's callback, and cancelling with the back key re-checks GPS and shows the dialog again
 * while it is still off. The companion holds stateless checks for the GPS provider and for
 * location permission, mirrored as static methods. The caller must have registered the launcher
 * before it is launched, as ActivityResultLauncher requires.
 */
package com.pelmelix.connect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class GeoLocationUtil {
    public static final int $stable = 8;
    private final Activity activity;
    /**
     * Run only when the user taps Cancel; neither Ok nor turning GPS on invokes it.
     */
    private final Function0 callback;
    public static final Companion Companion = new Companion(null);
    /**
     * Value that LocationServiceProviderContract.parseResult returns for every outcome.
     */
    public static final int GPS_REQUEST_CODE = 332;
    /**
     * Launched on Ok with an empty string; the paired contract ignores that input.
     */
    private final ActivityResultLauncher settingsLauncher;

    public static final class Companion {

        private Companion() {
        }

        /**
         * Overload used by the static field initializer; the marker argument is ignored.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final boolean isGpsEnabled(Context context) {
            // The cast and call assume the location service is available; a null service throws
            // NullPointerException here.
            Object systemService = context.getSystemService("location");
            // Only the GPS provider counts, so network-based location alone reads as disabled.
            return ((LocationManager) systemService).isProviderEnabled("gps");
        }

        public final boolean isLocationPermissionGranted(Context context) {
            // Either coarse or fine permission is enough.
            return ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Static forwarder so Java callers can skip the Companion reference.
     */
    public static final boolean isGpsEnabled(Context context) {
        return Companion.isGpsEnabled(context);
    }

    public static final boolean isLocationPermissionGranted(Context context) {
        return Companion.isLocationPermissionGranted(context);
    }

    public GeoLocationUtil(Activity activity, ActivityResultLauncher settingsLauncher, Function0 callback) {
        this.activity = activity;
        this.settingsLauncher = settingsLauncher;
        this.callback = callback;
    }

    /**
     * Builds and shows a new dialog on each call, so each re-show after a back-key cancel creates
     * a fresh one.
     */
    private final void showCustomizedDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this.activity).setMessage("Please enable GPS/Location Services")
                .setPositiveButton("Ok", (dialogInterface, i) -> onPositiveButtonClick(this, dialogInterface, i))
                .setNegativeButton("Cancel", (dialogInterface, i) -> onNegativeButtonClick(this, dialogInterface, i))
                .setOnCancelListener(dialogInterface -> onDialogCancel(this, dialogInterface)).create();
        // Outside taps do nothing, but the back key still cancels and reaches the cancel listener.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public static void onNegativeButtonClick(GeoLocationUtil geoLocationUtil, DialogInterface dialogInterface, int i) {
        showCustomizedDialog$lambda$1(geoLocationUtil, dialogInterface, i);
    }

    public static void onDialogCancel(GeoLocationUtil geoLocationUtil, DialogInterface dialogInterface) {
        showCustomizedDialog$lambda$2(geoLocationUtil, dialogInterface);
    }

    public static void onPositiveButtonClick(GeoLocationUtil geoLocationUtil, DialogInterface dialogInterface, int i) {
        showCustomizedDialog$lambda$0(geoLocationUtil, dialogInterface, i);
    }

    private static final void showCustomizedDialog$lambda$0(GeoLocationUtil geoLocationUtil, DialogInterface dialogInterface, int i) {
        // AlertDialog buttons dismiss the dialog by default, so only the settings launch is
        // needed; the callback is not run here.
        geoLocationUtil.settingsLauncher.launch("");
    }

    private static final void showCustomizedDialog$lambda$1(GeoLocationUtil geoLocationUtil, DialogInterface dialogInterface, int i) {
        // Dismiss first, then tell the caller that the user declined.
        dialogInterface.dismiss();
        geoLocationUtil.callback.invoke();
    }

    private static final void showCustomizedDialog$lambda$2(GeoLocationUtil geoLocationUtil, DialogInterface dialogInterface) {
        // If GPS came on meanwhile, the dialog just closes and no callback runs; otherwise it
        // reappears, so the back key alone never escapes it.
        if (!Companion.isGpsEnabled(geoLocationUtil.activity)) {
            geoLocationUtil.showCustomizedDialog();
        }
    }

    /**
     * Does nothing, and calls no callback, when GPS is already on.
     */
    public final void enableGPSIfDisabled() {
        if (!Companion.isGpsEnabled(this.activity)) {
            showCustomizedDialog();
        }
    }

    public final Function0 getCallback() {
        return this.callback;
    }
}
