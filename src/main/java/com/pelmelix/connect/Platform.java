/*
 * Abstraction that supplies a display name for the running platform.
 */
package com.pelmelix.connect;

public interface Platform {
    String getName();
}
