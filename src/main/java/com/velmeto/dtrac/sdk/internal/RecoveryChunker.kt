/*
 * Splits a half-open range into consecutive fixed-size windows and reads each one with fetch. Each
 * window's results go to consume as one batch before the next read starts, and cancellation is
 * checked between these steps. The loop stops at the first window that holds a failing status and
 * reports that window's start so a later call can resume there; otherwise it reports the whole
 * range done.
 */
package com.velmeto.dtrac.sdk.internal

import com.velmeto.dtrac.sdk.TimeRange
import com.velmeto.dtrac.sdk.collector.HealthRecoveryResult
import com.velmeto.dtrac.sdk.health.HealthQuery
import com.velmeto.dtrac.sdk.health.HealthResult
import com.velmeto.dtrac.sdk.health.HealthStatus
import com.velmeto.dtrac.sdk.health.HealthType
import com.velmeto.dtrac.sdk.healthcollection.HealthCollectionBatch
import java.time.Duration
import java.time.Instant
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal object RecoveryChunker {
    suspend fun recoverInChunks(
        range: TimeRange, // Recovery range is half-open: [start, end).
        chunk: Duration,  // Caller chunk size; bounded to 1 minute .. 7 days.
        fetch: suspend (TimeRange) -> Map<HealthType<*>, HealthResult<*>>, // One read per window.
        consume: suspend (HealthCollectionBatch) -> Unit, // Receives each chunk before the next one starts.
    ): HealthRecoveryResult { // Position is non-null only for the first failed chunk.
        // Requests over the limits fail before any fetch happens.
        require(Duration.between(range.start, range.end) <= Duration.ofDays(30)) { "At most 30 days per recovery request" }
        require(chunk >= Duration.ofMinutes(1) && chunk <= Duration.ofDays(7)) { "chunk must be 1 minute to 7 days" }
        val span = Duration.between(range.start, range.end)
        // Ceiling division of span by chunk: 25 hours in 12-hour chunks gives 2 full windows plus
        // 1 for the 1-hour remainder, so 3.
        val windows = span.toNanos() / chunk.toNanos() + if (span.toNanos() % chunk.toNanos() == 0L) 0 else 1
        require(windows <= 1000) { "At most 1000 windows per recovery request" }

        var start = range.start // Inclusive cursor for exactly one read.
        var completed = 0 // Windows handed to consume.
        // A range whose start is not before its end runs no windows and reports zero completed
        // with no resume position.
        while (start < range.end) {
            coroutineContext.ensureActive() // Stop between windows without starting another read.
            val end = if (Duration.between(start, range.end) <= chunk) range.end else start.plus(chunk) // Exact partial edge.
            val window = TimeRange(start, end)
            val attempted = Instant.now() // Observed wall-clock metadata only.
            val results = fetch(window)
            coroutineContext.ensureActive() // No consume if cancelled during the read.
            // The batch query comes from the first result that carries one; if none does, or the
            // map is empty, a query for just this window is built.
            val query = results.values.firstNotNullOfOrNull { it.query } ?: HealthQuery(window)
            val completedAt = Instant.now() // Observed wall-clock metadata only.
            consume(HealthCollectionBatch(attempted, completedAt, query, results.toMap())) // Defensive copy before suspending.
            coroutineContext.ensureActive() // Cancellation after consume still stops before the next window.
            completed++
            val failed = results.filterValues { it.status !in setOf(HealthStatus.AVAILABLE, HealthStatus.NO_DATA) }.mapValues { it.value.status }
            if (failed.isNotEmpty()) return HealthRecoveryResult(range, completed, start, failed) // Resume at the first failed window start.
            start = end // Only fully successful windows advance the retry position.
        }
        return HealthRecoveryResult(range, completed, null, emptyMap())
    }
}
