/*
 * Groups the restarted sensors, each sensor's readiness, whether a start is still required, and an
 * optional exception.
 */
package com.velmeto.dtrac.sdk.collection

public data class SensorRecoveryResult(
    val restarted: Set<CollectionSensor>,
    val readiness: Map<CollectionSensor, SensorReadiness>,
    val requiresStart: Boolean,
    val cause: Exception? = null,
)
