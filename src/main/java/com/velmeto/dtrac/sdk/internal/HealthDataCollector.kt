/*
 * Reads every type in config.types through the HealthClient with one shared query and returns the
 * results in config order. Steps, distance and the two calorie types go through activityTotals.
 * Every other type is read as records, and sleep uses its own range. Cancellation is checked
 * before each read and once more after the loop.
 */
package com.velmeto.dtrac.sdk.internal

import com.velmeto.dtrac.sdk.TimeRange
import com.velmeto.dtrac.sdk.health.HealthClient
import com.velmeto.dtrac.sdk.health.HealthQuery
import com.velmeto.dtrac.sdk.health.HealthResult
import com.velmeto.dtrac.sdk.health.HealthType
import com.velmeto.dtrac.sdk.healthcollection.HealthCollectionConfig
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal object HealthDataCollector {

    suspend fun collectHealthData(
        client: HealthClient,
        config: HealthCollectionConfig,
        range: TimeRange,
        sleepRange: TimeRange,
        background: Boolean
    ): Map<HealthType<*>, HealthResult<*>> {
        val query = HealthQuery(
            range = range,
            originPackages = config.originPackages,
            background = background,
            maxRecords = config.maxRecordsPerType,
            maxPages = config.maxPagesPerType
        )
        // These types are read as activity totals instead of raw records.
        val aggregateOnly = setOf(
            HealthType.Steps, HealthType.Distance,
            HealthType.ActiveCalories, HealthType.TotalCalories
        )
        // The linked map keeps results in the order of config.types. If a type appears twice, it
        // is read again and the later result replaces the earlier one.
        val results = linkedMapOf<HealthType<*>, HealthResult<*>>()
        for (type in config.types) {
            currentCoroutineContext().ensureActive()
            val result = if (type in aggregateOnly) {
                client.activityTotals(query, setOf(type))
            } else {
                // Sleep gets sleepRange through copy, so the shared query is left unchanged for
                // the types read after it.
                client.read(type, if (type == HealthType.Sleep) query.copy(range = sleepRange) else query)
            }
            results[type] = result
        }
        currentCoroutineContext().ensureActive()
        return results.toMap()
    }
}
