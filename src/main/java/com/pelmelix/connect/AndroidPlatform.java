/*
 * Reports the platform as "Android" plus the device API level, for example "Android 34".
 */
package com.pelmelix.connect;

import android.os.Build;

public final class AndroidPlatform implements Platform {
    public static final int $stable = 0;

    private final String name = "Android " + Build.VERSION.SDK_INT;

    @Override
    public String getName() {
        return this.name;
    }
}
