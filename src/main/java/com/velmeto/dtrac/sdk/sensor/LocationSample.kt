/*
 * Holds one position fix: coordinates, optional accuracy in meters, an optional provider name, and
 * a mock flag.
 */
package com.velmeto.dtrac.sdk.sensor

import java.time.Instant

data class LocationSample(
    val measuredAt: Instant,
    val receivedAt: Instant,
    val elapsedRealtimeNanos: Long,
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float?,
    val provider: String?,
    val isMock: Boolean
)
