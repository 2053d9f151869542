package com.velmeto.dtrac.sdk.health

import java.time.Instant

/**
 * Non-success statuses may still carry [data].
 * Consumers must inspect [status] before using [data]; it is not an "all data was fetched" guarantee.
 */
data class HealthResult<T>(
    val status: HealthStatus,
    val data: T? = null,
    val readAt: Instant,
    val query: HealthQuery,
    val latestRecordTime: Instant? = null,
    val originPackages: Set<String> = emptySet(),
    val missingPermissions: Set<String> = emptySet(),
    val completeness: Completeness = Completeness.UNKNOWN,
    val cause: Exception? = null
)
