/*
 * Builds per-session and per-day sleep summaries from stored sleep records. summarizeSleepSession
 * wraps the result of summarizeSleep and, for boundaries other than SESSION, takes its start and
 * end from the asleep stages. summarizeSleepDay keeps the sessions whose start or end date in the
 * zone is the requested day, sorts them and summarizes each. It then checks for overlap, picks a
 * main session, and totals sleep only when no day issue was found.
 */
package com.velmeto.dtrac.sdk.health

import androidx.health.connect.client.records.SleepSessionRecord
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Converts a stored sleep session into its start and end timestamps and its sleep summary.
 *
 * For a boundary other than [SleepBoundary.SESSION], the timestamps come from the
 * actual sleep stages, which are used only when stage coverage is complete.
 */
public fun summarizeSleepSession(
    input: SleepInput,
    boundary: SleepBoundary
): SleepSessionSummary {
    val record = input.record
    val sessionSleep = record.summarizeSleep(input.timeInBed)
    // With incomplete coverage the stage list is empty, so start and end become null for
    // non-SESSION boundaries rather than partial bounds.
    val sleepStages = if (sessionSleep.stageCoverage == SleepCoverage.COMPLETE) {
        record.stages.filter {
            // Only the asleep stage types count, so awake and any other stage types are skipped.
            it.stage in setOf(
                SleepSessionRecord.STAGE_TYPE_SLEEPING,
                SleepSessionRecord.STAGE_TYPE_LIGHT,
                SleepSessionRecord.STAGE_TYPE_DEEP,
                SleepSessionRecord.STAGE_TYPE_REM
            )
        }
    } else emptyList()
    val start = if (boundary == SleepBoundary.SESSION) {
        record.startTime
    } else {
        // Start is the earliest asleep start and end is the latest asleep end, so stages
        // 23:10–01:00 and 01:05–06:40 give 23:10 to 06:40.
        sleepStages.minOfOrNull { it.startTime }
    }
    val end = if (boundary == SleepBoundary.SESSION) {
        record.endTime
    } else {
        sleepStages.maxOfOrNull { it.endTime }
    }
    return SleepSessionSummary(
        record = record,
        boundary = boundary,
        sleepOnset = start,
        wakeTime = end,
        summary = sessionSleep
    )
}

/**
 * Aggregates only sessions assigned to [date] in [zone] and reports the first
 * day-level issue found without rewriting the underlying session facts.
 */
public fun summarizeSleepDay(
    inputs: List<SleepInput>,
    date: LocalDate,
    zone: ZoneId,
    dateBasis: SleepDateBasis,
    boundary: SleepBoundary,
    mainSleepPolicy: MainSleepPolicy
): DailySleepSummary {
    val sessions = inputs
        .filter {
            // A session from 23:00 on 1 March to 07:00 on 2 March belongs to 1 March under
            // START_DATE and to 2 March otherwise.
            val basis = if (dateBasis == SleepDateBasis.START_DATE) {
                it.record.startTime
            } else {
                it.record.endTime
            }.atZone(zone).toLocalDate()
            basis == date
        }
        .sortedWith(
            compareBy<SleepInput> { it.record.startTime }.thenBy { it.record.endTime }
        )
        .map { summarizeSleepSession(it, boundary) }

    // Holds the latest end seen so far, so a long session still flags every shorter session nested
    // after it. Sessions that only touch are not overlaps, and raw record times are used whatever
    // the boundary.
    var previousEnd: Instant? = null
    var hasOverlap = false
    for (session in sessions) {
        if (previousEnd != null && session.record.startTime < previousEnd) {
            hasOverlap = true
        }
        if (previousEnd == null || session.record.endTime > previousEnd) {
            previousEnd = session.record.endTime
        }
    }

    // The checks run in this order, so an overlap hides incomplete stages.
    val issue = when {
        sessions.isEmpty() -> DailySleepIssue.NO_SESSIONS
        hasOverlap -> DailySleepIssue.OVERLAPPING_SESSIONS
        sessions.any { it.summary.totalSleepTime == null } ->
            DailySleepIssue.INCOMPLETE_STAGES
        else -> null
    }

    // Indices are kept so the winner maps back to its position in sessions.
    val mainSleepCandidates = sessions.withIndex().filter { (_, session) ->
        mainSleepPolicy == MainSleepPolicy.LONGEST_SESSION ||
            session.summary.totalSleepTime != null
    }

    val mainSleepIndex = if (
        mainSleepPolicy == MainSleepPolicy.LONGEST_SLEEP_TIME &&
        sessions.isNotEmpty() &&
        sessions.any { it.summary.totalSleepTime == null }
    ) {
        // Any session without a sleep time leaves the main session undecided
        // rather than selecting by session duration instead.
        null
    } else {
        // A tie keeps the earlier session, and no candidates gives null.
        mainSleepCandidates.maxByOrNull {
            if (mainSleepPolicy == MainSleepPolicy.LONGEST_SESSION) {
                it.value.summary.sessionDuration
            } else {
                it.value.summary.totalSleepTime!!
            }
        }?.index
    }

    // A null issue means every session has a sleep time, so the non-null assertion holds.
    val dayTotal = if (issue == null) {
        sessions.fold(Duration.ZERO) { sum, session ->
            sum + session.summary.totalSleepTime!!
        }
    } else null

    return DailySleepSummary(
        date = date,
        zone = zone,
        dateBasis = dateBasis,
        boundary = boundary,
        mainSleepPolicy = mainSleepPolicy,
        sessions = sessions,
        mainSleepIndex = mainSleepIndex,
        totalSleepTime = dayTotal,
        issue = issue
    )
}
