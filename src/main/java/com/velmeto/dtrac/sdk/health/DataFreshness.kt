/*
 * Records one freshness verdict for queried health data, with the age limit, the newest record
 * time and age, and permission gaps.
 */
package com.velmeto.dtrac.sdk.health

import java.time.Duration
import java.time.Instant

public data class DataFreshness(
    val status: DataFreshnessStatus,
    val evaluatedAt: Instant,
    val maxAge: Duration,
    val latestRecordTime: Instant?,
    val recordAge: Duration?,
    val sourceStatus: HealthStatus,
    val query: HealthQuery,
    val missingPermissions: Set<String>,
    val issue: FreshnessIssue? = null
)
