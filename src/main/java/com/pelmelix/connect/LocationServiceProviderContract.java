/*
 * Activity-result contract that opens the system location-source settings screen whatever its
 * input, and reports GeoLocationUtil.GPS_REQUEST_CODE whatever result code or intent comes back.
 * Callers therefore learn only that the screen closed and must re-check GPS themselves.
 */
package com.pelmelix.connect;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

public final class LocationServiceProviderContract extends ActivityResultContract {
    public static final int $stable = 8;

    public Intent createIntent(Context context, String input) {
        return new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
    }

    @Override
    public Integer parseResult(int resultCode, Intent intent) {
        return GeoLocationUtil.GPS_REQUEST_CODE;
    }

    @Override
    public Intent createIntent(Context context, Object obj) {
        return createIntent(context, (String) obj);
    }
}
