/*
 * Classifies a health query result as recent, stale, empty, blocked or undecidable, given an
 * evaluation instant and a maximum age. The source status is checked first, so permission,
 * availability, failure and closed states win over any timestamp. Only the remaining statuses look
 * at the latest record time, and then at whether the query window covered the whole lookback
 * period. Every branch goes through one builder, so each outcome carries the same evidence fields.
 */
package com.velmeto.dtrac.sdk.health

import java.time.Duration
import java.time.Instant

/**
 * Evaluates whether a bounded [HealthResult] contains or proves recent health data.
 */
public fun HealthResult<*>.assessDataFreshness(
    maxAge: Duration,
    evaluatedAt: Instant,
): DataFreshness {
    // Zero or negative maxAge throws IllegalArgumentException, because no lookback window could be
    // formed.
    require(!maxAge.isNegative && !maxAge.isZero) { "maxAge must be positive" }
    // Read once into a local so every branch below sees the same value and null checks on it hold.
    val latestRecordTime = latestRecordTime
    // Null when there is no record time or when it lies after evaluatedAt. Example: a record at
    // 10:00 evaluated at 12:30 gives 2h30m.
    val age = latestRecordTime
        ?.takeIf { it <= evaluatedAt }
        ?.let { Duration.between(it, evaluatedAt) }

    // Blocking statuses are mapped before any timestamp is checked, yet they still report the
    // record time and age they carry.
    return when (status) {
        HealthStatus.PERMISSION_REQUIRED -> buildDataFreshness(
            evaluatedAt = evaluatedAt,
            maxAge = maxAge,
            latestRecordTime = latestRecordTime,
            recordAge = age,
            sourceResult = this,
            status = DataFreshnessStatus.PERMISSION_REQUIRED,
        )
        HealthStatus.UNAVAILABLE,
        HealthStatus.PROVIDER_UPDATE_REQUIRED,
        HealthStatus.FEATURE_UNAVAILABLE,
        -> buildDataFreshness(
            evaluatedAt = evaluatedAt,
            maxAge = maxAge,
            latestRecordTime = latestRecordTime,
            recordAge = age,
            sourceResult = this,
            status = DataFreshnessStatus.SOURCE_UNAVAILABLE,
        )
        HealthStatus.FAILED,
        HealthStatus.LIMIT_EXCEEDED,
        -> buildDataFreshness(
            evaluatedAt = evaluatedAt,
            maxAge = maxAge,
            latestRecordTime = latestRecordTime,
            recordAge = age,
            sourceResult = this,
            status = DataFreshnessStatus.QUERY_FAILED,
        )
        HealthStatus.CLOSED -> buildDataFreshness(
            evaluatedAt = evaluatedAt,
            maxAge = maxAge,
            latestRecordTime = latestRecordTime,
            recordAge = age,
            sourceResult = this,
            status = DataFreshnessStatus.CLOSED,
        )
        else -> when {
            status == HealthStatus.AVAILABLE && latestRecordTime == null -> buildDataFreshness(
                evaluatedAt = evaluatedAt,
                maxAge = maxAge,
                latestRecordTime = latestRecordTime,
                recordAge = age,
                sourceResult = this,
                status = DataFreshnessStatus.UNKNOWN,
                issue = FreshnessIssue.MISSING_TIMESTAMP,
            )
            // The null case was handled by the branch above, so the assertion holds here. A record
            // stamped after evaluatedAt cannot be aged, so freshness is left undecided.
            status == HealthStatus.AVAILABLE && latestRecordTime!! > evaluatedAt -> buildDataFreshness(
                evaluatedAt = evaluatedAt,
                maxAge = maxAge,
                latestRecordTime = latestRecordTime,
                recordAge = age,
                sourceResult = this,
                status = DataFreshnessStatus.UNKNOWN,
                issue = FreshnessIssue.FUTURE_TIMESTAMP,
            )
            // Reaching here means the time is present and not after evaluatedAt, so age was
            // computed. Example: a record at 09:00 evaluated at 12:00 with a maxAge of 4h gives an
            // age of 3h and RECENT_RECORD. An age of exactly 4h still counts as recent.
            status == HealthStatus.AVAILABLE && age!! <= maxAge -> buildDataFreshness(
                evaluatedAt = evaluatedAt,
                maxAge = maxAge,
                latestRecordTime = latestRecordTime,
                recordAge = age,
                sourceResult = this,
                status = DataFreshnessStatus.RECENT_RECORD,
            )
            // This branch is reached by NO_DATA, by stale AVAILABLE results and by any other
            // status. A stale or missing record proves nothing recent exists only if the query
            // covered all of [evaluatedAt − maxAge, evaluatedAt]. Example: evaluated at 12:00 with
            // a maxAge of 24h, a query starting at 18:00 the day before leaves six hours
            // unchecked, so the result is UNKNOWN.
            query.range.start > evaluatedAt.minus(maxAge) || query.range.end < evaluatedAt -> {
                buildDataFreshness(
                    evaluatedAt = evaluatedAt,
                    maxAge = maxAge,
                    latestRecordTime = latestRecordTime,
                    recordAge = age,
                    sourceResult = this,
                    status = DataFreshnessStatus.UNKNOWN,
                    issue = FreshnessIssue.INSUFFICIENT_QUERY_WINDOW,
                )
            }
            else -> buildDataFreshness(
                evaluatedAt = evaluatedAt,
                maxAge = maxAge,
                latestRecordTime = latestRecordTime,
                recordAge = age,
                sourceResult = this,
                status = if (status == HealthStatus.NO_DATA) {
                    DataFreshnessStatus.NO_RECORDS
                } else {
                    // Any other status that gets here, including an AVAILABLE record older than
                    // maxAge, is reported as stale.
                    DataFreshnessStatus.STALE_RECORD
                },
            )
        }
    }
}

/**
 * Copies the source status, query and missing permissions so callers can see what the verdict
 * rests on. Issue is set only for UNKNOWN outcomes.
 */
private fun buildDataFreshness(
    evaluatedAt: Instant,
    maxAge: Duration,
    latestRecordTime: Instant?,
    recordAge: Duration?,
    sourceResult: HealthResult<*>,
    status: DataFreshnessStatus,
    issue: FreshnessIssue? = null,
): DataFreshness = DataFreshness(
    status = status,
    evaluatedAt = evaluatedAt,
    maxAge = maxAge,
    latestRecordTime = latestRecordTime,
    recordAge = recordAge,
    sourceStatus = sourceResult.status,
    query = sourceResult.query,
    missingPermissions = sourceResult.missingPermissions,
    issue = issue,
)
