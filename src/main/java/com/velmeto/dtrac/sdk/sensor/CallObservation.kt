/*
 * Describes one finished call: its direction, the observed start and end, an optional off-hook
 * duration, whether it began before observation, and its outcome.
 */
package com.velmeto.dtrac.sdk.sensor

import java.time.Duration
import java.time.Instant

data class CallObservation(
    val direction: CallDirection,
    val observedStartedAt: Instant,
    val endedAt: Instant,
    val observedOffHookDuration: Duration?,
    val startedBeforeObservation: Boolean,
    val outcome: CallOutcome
)
