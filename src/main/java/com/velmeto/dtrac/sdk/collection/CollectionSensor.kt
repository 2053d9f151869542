/*
 * Sources that a failure or unavailability report can name.
 */
package com.velmeto.dtrac.sdk.collection

/** Stable names for unavailable or failed collection sources. */
public enum class CollectionSensor {
    LIGHT,
    LOCATION,
    ACCELEROMETER,
    SCREEN_STATE,
    TELEPHONY,
    TELEPHONY_CALL,
}
