/*
 * Immutable snapshot of a collection run: phase, start and stop times, per-sensor state and stop
 * reason, with defaults describing an idle run.
 */
package com.velmeto.dtrac.sdk.collection

import java.time.Instant

data class SensorCollectionState(
    val phase: CollectionPhase = CollectionPhase.IDLE,
    val startedAt: Instant? = null,
    val stoppedAt: Instant? = null,
    val sensors: Map<CollectionSensor, CollectedSensorState> = emptyMap(),
    val stopReason: CollectionStopReason? = null
)
