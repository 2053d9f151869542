/*
 * Lists the five states a sensor's readiness can take.
 */
package com.velmeto.dtrac.sdk.collection

public enum class SensorReadinessStatus {
    READY,
    UNAVAILABLE,
    PERMISSION_REQUIRED,
    PROVIDER_DISABLED,
    CLOSED,
}
