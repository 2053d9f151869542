/*
 * Holds one ambient light reading in lux with timestamps and accuracy.
 */
package com.velmeto.dtrac.sdk.sensor

import java.time.Instant

data class LightSample(
    val measuredAt: Instant,
    val receivedAt: Instant,
    val elapsedRealtimeNanos: Long,
    val lux: Float,
    val accuracy: Int
)
