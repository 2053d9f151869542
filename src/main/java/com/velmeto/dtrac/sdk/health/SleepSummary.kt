package com.velmeto.dtrac.sdk.health

import java.time.Duration

/**
 * Summary metrics for a sleep session.
 */
data class SleepSummary(
    val sessionDuration: Duration,
    val totalSleepTime: Duration?,
    val stageCoverage: SleepCoverage,
    val timeInBed: Duration?,
    val efficiencyPercent: Double?,
    val efficiencyIssue: EfficiencyIssue?,
)
