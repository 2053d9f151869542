/*
 * Declares a closeable health client whose permission request and typed read are suspending calls.
 */
package com.velmeto.dtrac.sdk.internal

import com.velmeto.dtrac.sdk.health.HealthAccess
import com.velmeto.dtrac.sdk.health.HealthQuery
import com.velmeto.dtrac.sdk.health.HealthResult
import com.velmeto.dtrac.sdk.health.HealthType

public interface HealthReader : AutoCloseable {

    suspend fun requestPermissions(types: Set<HealthType<*>>): HealthAccess

    suspend fun read(type: HealthType<*>, query: HealthQuery): HealthResult<*>
}
