/*
 * Holds the result of one day's sleep aggregation: the settings used, the per-session summaries,
 * the chosen main session and the day's total.
 */
package com.velmeto.dtrac.sdk.health

import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId

/**
 * The day's settings are kept alongside the results, so a caller can tell which basis, boundary
 * and policy produced them.
 */
public data class DailySleepSummary(
    val date: LocalDate,
    val zone: ZoneId,
    val dateBasis: SleepDateBasis,
    val boundary: SleepBoundary,
    val mainSleepPolicy: MainSleepPolicy,
    val sessions: List<SleepSessionSummary>,
    /** Index in [sessions]; null when no main session is chosen under the policy. */
    val mainSleepIndex: Int?,
    /**
     * Sum of sleep durations across all sessions of the requested day.
     * Null whenever [issue] is set.
     */
    val totalSleepTime: Duration?,
    val issue: DailySleepIssue?
)
