package com.pelmelix.connect;

import android.os.Build;

import unnamed.NumberText;

public final class AndroidPlatform implements Platform {
    public static final int $stable = 0;

    /**
     * Computed once per instance from the running device's SDK level.
     */
    private final String name = NumberText.withPrefix(Build.VERSION.SDK_INT, "Android ");

    @Override
    public String getName() {
        return this.name;
    }
}
