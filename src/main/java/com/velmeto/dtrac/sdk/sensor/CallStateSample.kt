/*
 * Records one call-state reading for a subscription, with the prior state, an initial-reading flag
 * and any completed call.
 */
package com.velmeto.dtrac.sdk.sensor

import java.time.Instant

data class CallStateSample(
    val observedAt: Instant,
    val elapsedRealtimeNanos: Long,
    val subscriptionId: Int,
    val state: CallState,
    val previousState: CallState?,
    val isInitial: Boolean,
    val completedCall: CallObservation?
)
