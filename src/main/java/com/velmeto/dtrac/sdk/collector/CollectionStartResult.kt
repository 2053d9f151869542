/*
 * Reports a collection start outcome as a value instead of a throw.
 */
package com.velmeto.dtrac.sdk.collector

import com.velmeto.dtrac.sdk.health.HealthAccess

/** Non-throwing result of attempting to start every enabled collection path. */
public data class CollectionStartResult(
    val status: CollectionStartStatus,
    val missingPermissions: Set<String> = emptySet(),
    val healthAccess: HealthAccess? = null,
    val cause: Exception? = null
) {
    /**
     * True only when a newer collection control replaced this request.
     */
    public val isSuperseded: Boolean
        get() = cause is CollectionRequestSupersededException
}
