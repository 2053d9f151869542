/*
 * Holds one three-axis acceleration reading with two instants, an elapsed-realtime nanosecond
 * count and an accuracy value.
 */
package com.velmeto.dtrac.sdk.sensor

import java.time.Instant

data class AccelerationSample(
    val measuredAt: Instant,
    val receivedAt: Instant,
    val elapsedRealtimeNanos: Long,
    val x: Float,
    val y: Float,
    val z: Float,
    val accuracy: Int
)
