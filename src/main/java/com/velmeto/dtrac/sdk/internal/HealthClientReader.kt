/*
 * Adapts a HealthClient to HealthReader by forwarding permission requests, reads and close to the
 * wrapped client.
 */
package com.velmeto.dtrac.sdk.internal

import android.content.Context
import com.velmeto.dtrac.sdk.health.HealthAccess
import com.velmeto.dtrac.sdk.health.HealthClient
import com.velmeto.dtrac.sdk.health.HealthQuery
import com.velmeto.dtrac.sdk.health.HealthResult
import com.velmeto.dtrac.sdk.health.HealthType

internal class HealthClientReader(private val client: HealthClient) :
    HealthReader {
    constructor(context: Context) : this(HealthClient(context))
    override suspend fun requestPermissions(types: Set<HealthType<*>>): HealthAccess =
        client.inspect(types, true)

    /**
     * Steps, distance and both calorie types go through activityTotals with a one-element type
     * set; every other type uses the client's plain read.
     */
    override suspend fun read(type: HealthType<*>, query: HealthQuery): HealthResult<*> =
        if (type in setOf(HealthType.Steps, HealthType.Distance, HealthType.ActiveCalories, HealthType.TotalCalories)) client.activityTotals(query, setOf(type)) else client.read(type, query)
    override fun close() = client.close()
}
