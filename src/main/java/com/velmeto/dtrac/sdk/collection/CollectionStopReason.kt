/*
 * Reasons a collection run stopped, from a user request to failures.
 */
package com.velmeto.dtrac.sdk.collection

public enum class CollectionStopReason {
    USER,
    SDK_CLOSED,
    ALL_SENSORS_FAILED,
    SERVICE_DESTROYED,
    START_FAILED,
}
