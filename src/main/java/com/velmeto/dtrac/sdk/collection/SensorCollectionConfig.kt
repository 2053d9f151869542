/*
 * Holds the settings for one sensor collection run and rejects bad values when it is built, so any
 * instance that exists has already passed the checks in its init block.
 */
package com.velmeto.dtrac.sdk.collection

import com.velmeto.dtrac.sdk.sensor.LocationProvider
import kotlin.math.abs

data class SensorCollectionConfig(
    val sensors: Set<CollectionSensor>,
    val samplingPeriodUs: Int = 200_000,
    val locationProvider: LocationProvider = LocationProvider.GPS,
    val locationMinTimeMillis: Long = 60_000L,
    val locationMinDistanceMeters: Float = 0f,
    val keepCpuAwake: Boolean = true,
    val lightSamplingPeriodUs: Int = 60_000_000
) {
    init {
        require(sensors.isNotEmpty()) { "Select at least one sensor" }
        // Each require throws IllegalArgumentException on failure; both sampling periods share the
        // 20_000 floor, which the defaults 200_000 and 60_000_000 clear.
        require(samplingPeriodUs >= 20_000)
        require(lightSamplingPeriodUs >= 20_000)
        require(locationMinTimeMillis >= 1_000L)
        // Distance must be finite and not negative.
        require(abs(locationMinDistanceMeters) <= Float.MAX_VALUE && locationMinDistanceMeters >= 0f)
    }
}
