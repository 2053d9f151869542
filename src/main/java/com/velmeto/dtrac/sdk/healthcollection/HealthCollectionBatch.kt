/*
 * Records one collection run's start and end times, query and per-type results; snapshot() turns
 * those results into a HealthSnapshot through HealthSnapshot.from.
 */
package com.velmeto.dtrac.sdk.healthcollection

import com.velmeto.dtrac.sdk.health.HealthQuery
import com.velmeto.dtrac.sdk.health.HealthResult
import com.velmeto.dtrac.sdk.health.HealthSnapshot
import com.velmeto.dtrac.sdk.health.HealthType
import java.time.Instant

data class HealthCollectionBatch(
    val startedAt: Instant,
    val completedAt: Instant,
    val query: HealthQuery,
    val results: Map<HealthType<*>, HealthResult<*>>,
) {
    fun snapshot(): HealthSnapshot = HealthSnapshot.from(results)
}
