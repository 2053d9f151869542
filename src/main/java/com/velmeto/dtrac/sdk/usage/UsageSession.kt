package com.velmeto.dtrac.sdk.usage

import java.time.Duration
import java.time.Instant

/** One foreground interval reconstructed from Android Lifecycle callbacks. */
public data class UsageSession(
    val startedAt: Instant,
    val endedAt: Instant,
    val duration: Duration,
    val startedMidSession: Boolean,
    val clockChanged: Boolean,
    val endReason: UsageEndReason,
)
