/*
 * Pairs a readiness status with a collecting flag and any missing permission names.
 */
package com.velmeto.dtrac.sdk.collection

data class SensorReadiness(
    val status: SensorReadinessStatus,
    val collecting: Boolean,
    val missingPermissions: Set<String> = emptySet()
)
