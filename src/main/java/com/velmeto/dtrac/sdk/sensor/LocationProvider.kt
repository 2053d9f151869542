/*
 * Maps each supported location source to its Android provider name string.
 */
package com.velmeto.dtrac.sdk.sensor

enum class LocationProvider(val androidName: String) {
    GPS("gps"),
    NETWORK("network")
}
