package com.velmeto.dtrac.sdk.sensor

import java.time.Instant

/** Mobile signal sample for one subscription; [level] may be null. */
public data class TelephonySignalSample(
    val observedAt: Instant,
    val elapsedRealtimeNanos: Long,
    val subscriptionId: Int,
    val level: Int?,
)
