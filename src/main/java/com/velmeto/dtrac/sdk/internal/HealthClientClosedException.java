/*
 * Reports use of a health client after it was closed, with a fixed message.
 */
package com.velmeto.dtrac.sdk.internal;

public final class HealthClientClosedException extends IllegalStateException {

    public HealthClientClosedException() {
        super("Health client is closed");
    }
}
