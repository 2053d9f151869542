/*
 * Builds a one-day activity summary from an activity-totals result and an exercise-session result,
 * which must both cover exactly the day's range and use the same origin-package filter. Sessions
 * touching the day are clipped to it and split around their pause and rest segments by
 * clippedActiveIntervals. The pieces from all sessions are then merged by totalUnionDuration. The
 * union is the exercise active time, and the plain sum of the pieces minus the union is the
 * overlap removed.
 */
package com.velmeto.dtrac.sdk.health

import androidx.health.connect.client.records.ExerciseSegment
import androidx.health.connect.client.records.ExerciseSessionRecord
import com.velmeto.dtrac.sdk.TimeRange
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Summarizes the selected calendar day. Exercise time clips each session to
 * midnight, leaves out its pause and rest segments, and then unions the
 * intervals so simultaneous recordings are not double-counted.
 */
fun summarizeActivityDay(
    date: LocalDate,
    zone: ZoneId,
    totals: HealthResult<ActivityTotals>,
    exercise: HealthResult<List<ExerciseSessionRecord>>,
): DailyActivitySummary {
    // A mismatch in either check below throws IllegalArgumentException from require.
    val dayRange = TimeRange.day(date, zone)
    require(totals.query.range == dayRange && exercise.query.range == dayRange) {
        "Both queries must cover the selected calendar day"
    }
    require(totals.query.originPackages == exercise.query.originPackages) {
        "Use the same originPackages filter"
    }
    // Null when the exercise result is not AVAILABLE; an empty list when it is but no session
    // overlaps the day.
    val sessions = (if (exercise.status == HealthStatus.AVAILABLE) exercise.data else null)
        ?.filter {
            // Half-open overlap keeps boundaries exclusive.
            it.startTime < dayRange.end && it.endTime > dayRange.start
        }
    if (!sessions.isNullOrEmpty()) {
        val clippedIntervals = sessions.flatMap { it.clippedActiveIntervals(dayRange) }
        val active = clippedIntervals.totalUnionDuration()
        // Plain sum that counts concurrent time more than once, e.g. 10:00–11:00 and 10:30–11:30
        // give 120 min against a 90 min union, so 30 min is removed.
        val declaredOverlap = clippedIntervals.fold(Duration.ZERO) { sum, interval ->
            sum + Duration.between(interval.first, interval.second)
        }
        return DailyActivitySummary(
            date = date,
            zone = zone,
            totals = totals,
            exercise = exercise,
            exerciseActiveTime = active,
            exerciseSessionCount = sessions.size,
            overlapRemoved = declaredOverlap - active,
        )
    }
    // A zero count is only reported when the day had readable data or the
    // source reported NO_DATA; otherwise the count stays unknown.
    return DailyActivitySummary(
        date = date,
        zone = zone,
        totals = totals,
        exercise = exercise,
        exerciseActiveTime = null,
        exerciseSessionCount = if (exercise.status != HealthStatus.NO_DATA && sessions == null) null else 0,
        overlapRemoved = null,
    )
}

/**
 * Returns the session's active pieces inside the day, e.g. a session 23:00–01:00 with a pause
 * 00:20–00:30 yields 00:00–00:20 and 00:30–01:00.
 */
private fun ExerciseSessionRecord.clippedActiveIntervals(dayRange: TimeRange): List<Pair<Instant, Instant>> {
    val sessionStart = maxOf(startTime, dayRange.start)
    val sessionEnd = minOf(endTime, dayRange.end)
    val pauseSegments = segments.filter {
        it.segmentType == ExerciseSegment.EXERCISE_SEGMENT_TYPE_PAUSE ||
            it.segmentType == ExerciseSegment.EXERCISE_SEGMENT_TYPE_REST
    }.mapNotNull {
        val segmentStart = maxOf(sessionStart, it.startTime)
        val segmentEnd = minOf(sessionEnd, it.endTime)
        if (segmentStart < segmentEnd) segmentStart to segmentEnd else null
    }
    val intervals = mutableListOf<Pair<Instant, Instant>>()
    var cursor = sessionStart
    for (segment in pauseSegments.sortedBy { it.first }) {
        if (cursor < segment.first) intervals += cursor to segment.first
        // maxOf keeps the cursor from moving back when pauses overlap or nest.
        cursor = maxOf(cursor, segment.second)
    }
    if (cursor < sessionEnd) intervals += cursor to sessionEnd
    return intervals
}

private fun List<Pair<Instant, Instant>>.totalUnionDuration(): Duration {
    var active = Duration.ZERO
    var coveredUntil: Instant? = null
    for ((start, end) in sortedBy { it.first }) {
        val segmentStart = coveredUntil?.let { maxOf(it, start) } ?: start
        if (segmentStart < end) active += Duration.between(segmentStart, end)
        // Keeping the maximum end stops an interval nested in a longer one from shrinking the
        // covered span.
        coveredUntil = coveredUntil?.let { maxOf(it, end) } ?: end
    }
    return active
}
