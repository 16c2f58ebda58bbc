/*
 * Builds a greeting from the platform name, for example "Hello, Android 34!".
 */
package com.pelmelix.connect;

public final class Greeting {
    public static final int $stable = 8;
    private final Platform platform = Platform_androidKt.getPlatform();

    public final String greet() {
        return "Hello, " + this.platform.getName() + "!";
    }
}
