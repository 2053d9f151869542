package com.velmeto.dtrac.sdk.sensor

import java.time.Instant

/** Display interactivity plus optional keyguard and battery data. */
data class ScreenStateSample(
    val observedAt: Instant,
    val elapsedRealtimeNanos: Long,
    val event: ScreenStateEvent,
    val interactive: Boolean,
    val keyguardLocked: Boolean?,
    val batteryPercent: Float?,
    val batteryStatus: Int?,
)
