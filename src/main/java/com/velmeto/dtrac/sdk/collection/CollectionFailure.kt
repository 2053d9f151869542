package com.velmeto.dtrac.sdk.collection

import java.time.Instant

/** Most recent service lifecycle, sensor, or delivery failure. */
public data class CollectionFailure(
    val stage: CollectionFailureStage,
    val occurredAt: Instant,
    val cause: Exception,
    val sensor: CollectionSensor? = null,
)
