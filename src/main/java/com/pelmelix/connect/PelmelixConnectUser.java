/*
 * Immutable user profile of four optional strings, created through Builder. Nothing is validated
 * here: any field may be null, and the login JSON builder is the code that rejects a missing or
 * blank external user id.
 */
package com.pelmelix.connect;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class PelmelixConnectUser {
    public static final int $stable = 0;
    private final String email;
    private final String externalUserId;
    private final String name;
    private final String phoneNumber;

    /**
     * Unset fields stay null; build can be called again after more setters, each call copying the
     * current values into a new user.
     */
    public static final class Builder {
        public static final int $stable = 8;
        private String email;
        private String externalUserId;
        private String name;
        private String phoneNumber;

        public final PelmelixConnectUser build() {
            // Arguments follow the constructor's order of name, email, phone number and external
            // id, not the field order; swapping two would silently mix the fields.
            return new PelmelixConnectUser(this.name, this.email, this.phoneNumber, this.externalUserId, null);
        }

        public final Builder setEmail(String email) {
            this.email = email;
            return this;
        }

        public final Builder setExternalUserId(String externalUserId) {
            this.externalUserId = externalUserId;
            return this;
        }

        public final Builder setName(String name) {
            this.name = name;
            return this;
        }

        public final Builder setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
            return this;
        }
    }

    private PelmelixConnectUser(String name, String email, String phoneNumber, String externalUserId) {
        this.name = name;
        this.email = email;
        this.phoneNumber = phoneNumber;
        this.externalUserId = externalUserId;
    }

    /**
     * Public route for Builder into the private constructor; the marker argument is ignored and is
     * passed as null.
     */
    public PelmelixConnectUser(String name, String email, String phoneNumber, String externalUserId, DefaultConstructorMarker marker) {
        this(name, email, phoneNumber, externalUserId);
    }

    public final String getEmail() {
        return this.email;
    }

    public final String getExternalUserId() {
        return this.externalUserId;
    }

    public final String getName() {
        return this.name;
    }

    public final String getPhoneNumber() {
        return this.phoneNumber;
    }
}
