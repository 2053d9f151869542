/*
 * Derives sleep and exercise metrics from Health Connect session records. The sleep summary walks
 * the stages in start order with a cursor that each stage must meet exactly. It reports total
 * sleep and efficiency only when known stage types tile the session end to end. The exercise
 * measure clips the session to an optional range, then merges overlapping inactive segments so
 * shared time is subtracted once.
 */
package com.velmeto.dtrac.sdk.health

import androidx.health.connect.client.records.ExerciseSegment
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.SleepSessionRecord
import com.velmeto.dtrac.sdk.TimeRange
import java.time.Duration

/**
 * Summarises sleep stages without collapsing unknown stages or invalid coverage into evidence.
 */
public fun SleepSessionRecord.summarizeSleep(
    timeInBed: Duration? = null,
): SleepSummary {
    // Sorting lets the cursor check spot gaps and overlaps between neighbouring stages.
    val stages = stages.sortedBy { it.startTime }
    var asleep = Duration.ZERO
    var coverage = if (stages.isEmpty()) SleepCoverage.MISSING_STAGES else SleepCoverage.COMPLETE
    var cursor = startTime

    for (stage in stages) {
        // A start that differs from the cursor is a gap or an overlap with the previous stage, or
        // with the session start. Stages running past the session end, or with no positive length,
        // also break coverage. Coverage is never reset once broken.
        if (stage.startTime != cursor || stage.endTime > endTime || !stage.endTime.isAfter(stage.startTime)) {
            coverage = SleepCoverage.GAP_OR_OVERLAP
        }
        when (stage.stage) {
            SleepSessionRecord.STAGE_TYPE_SLEEPING,
            SleepSessionRecord.STAGE_TYPE_LIGHT,
            SleepSessionRecord.STAGE_TYPE_DEEP,
            SleepSessionRecord.STAGE_TYPE_REM,
            -> asleep += Duration.between(stage.startTime, stage.endTime)
            SleepSessionRecord.STAGE_TYPE_AWAKE,
            SleepSessionRecord.STAGE_TYPE_OUT_OF_BED,
            SleepSessionRecord.STAGE_TYPE_AWAKE_IN_BED,
            -> Unit
            else -> if (coverage == SleepCoverage.COMPLETE) coverage = SleepCoverage.UNKNOWN_STAGE
        }
        cursor = stage.endTime
    }
    // The last stage must end exactly at the session end, or the tail is uncovered.
    if (stages.isNotEmpty() && cursor != endTime) coverage = SleepCoverage.GAP_OR_OVERLAP

    // Incomplete coverage wins over a missing time in bed, so efficiency never rests on partial
    // sleep.
    val efficiencyIssue = when {
        coverage != SleepCoverage.COMPLETE -> EfficiencyIssue.INCOMPLETE_SLEEP
        timeInBed == null -> EfficiencyIssue.TIME_IN_BED_REQUIRED
        // Time asleep longer than time in bed would give more than 100%.
        timeInBed.isNegative || timeInBed.isZero || asleep > timeInBed -> {
            EfficiencyIssue.INVALID_TIME_IN_BED
        }
        else -> null
    }
    val efficiency = if (efficiencyIssue == null) {
        // Example: 7h asleep over 8h in bed gives 25200 / 28800 × 100 = 87.5.
        toFractionalSeconds(asleep) / toFractionalSeconds(timeInBed!!) * 100.0
    } else {
        null
    }
    return SleepSummary(
        sessionDuration = Duration.between(startTime, endTime),
        totalSleepTime = asleep.takeIf { coverage == SleepCoverage.COMPLETE },
        stageCoverage = coverage,
        timeInBed = timeInBed,
        efficiencyPercent = efficiency,
        efficiencyIssue = efficiencyIssue,
    )
}

/**
 * Measures active workout time after clipping to [range] and subtracting the merged
 * time of inactive segments.
 */
public fun ExerciseSessionRecord.exerciseActiveDuration(range: TimeRange? = null): Duration {
    // A null range, or a null bound, leaves that side of the session unclipped.
    val start = maxOf(startTime, range?.start ?: startTime)
    val end = minOf(endTime, range?.end ?: endTime)
    // A range that misses the session, or a session of zero length, yields zero rather than a
    // negative duration.
    if (start >= end) return Duration.ZERO

    // Pause and rest segments count as inactive time.
    val inactive = segments
        .filter {
            it.segmentType == ExerciseSegment.EXERCISE_SEGMENT_TYPE_PAUSE ||
                it.segmentType == ExerciseSegment.EXERCISE_SEGMENT_TYPE_REST
        }
        .mapNotNull { segment ->
            val segmentStart = maxOf(start, segment.startTime)
            val segmentEnd = minOf(end, segment.endTime)
            // Segments are clipped to the window, and those left empty are dropped.
            if (segmentStart < segmentEnd) segmentStart to segmentEnd else null
        }
        .sortedBy { it.first }

    var inactiveTime = Duration.ZERO
    var cursor = start
    for ((segmentStart, segmentEnd) in inactive) {
        // The cursor marks the furthest inactive end counted so far, so overlapping parts are
        // skipped. Example: 10:00–10:20 and 10:10–10:30 add 20 then 10 minutes, 30 in all rather
        // than 40.
        val visibleStart = maxOf(cursor, segmentStart)
        if (visibleStart < segmentEnd) {
            inactiveTime += Duration.between(visibleStart, segmentEnd)
        }
        // The cursor uses maxOf so that a segment nested inside an earlier one cannot move it
        // back.
        cursor = maxOf(cursor, segmentEnd)
    }
    // Merged inactive time never exceeds the clipped window, so the result is not negative.
    return Duration.between(start, end) - inactiveTime
}

/** Converts a duration to fractional seconds. */
private fun toFractionalSeconds(duration: Duration): Double =
    duration.seconds + duration.nano / 1_000_000_000.0
