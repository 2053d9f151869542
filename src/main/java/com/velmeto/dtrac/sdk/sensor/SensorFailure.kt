/*
 * Constants are listed in a fixed order, and each one's ordinal follows that order, so reordering
 * them changes ordinal values.
 */
package com.velmeto.dtrac.sdk.sensor

/** Reason attached to a sensor or provider failure. */
public enum class SensorFailure {
    UNAVAILABLE,
    PERMISSION_REQUIRED,
    PROVIDER_DISABLED,
    REGISTRATION_FAILED,
    BUFFER_OVERFLOW,
    CLOSED,
    DELIVERY_FAILED,
}
