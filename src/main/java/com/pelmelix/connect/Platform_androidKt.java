/*
 * Returns a new AndroidPlatform on each call; Greeting uses it for its name.
 */
package com.pelmelix.connect;

public final class Platform_androidKt {
    public static final Platform getPlatform() {
        return new AndroidPlatform();
    }
}
