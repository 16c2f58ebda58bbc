/*
 * Single-method contract through which web page script reports event strings.
 */
package com.pelmelix.connect;

public interface ConnectInterface {
    void observerEvent(String str);
}
