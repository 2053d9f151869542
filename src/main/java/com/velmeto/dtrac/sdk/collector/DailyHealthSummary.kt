package com.velmeto.dtrac.sdk.collector

import androidx.health.connect.client.records.SleepSessionRecord
import com.velmeto.dtrac.sdk.health.DailyActivitySummary
import com.velmeto.dtrac.sdk.health.DailySleepSummary
import com.velmeto.dtrac.sdk.health.HealthResult

/**
 * Read-only daily health snapshot for one day.
 */
public data class DailyHealthSummary(
    /** Derived daily activity aggregates. */
    val activity: DailyActivitySummary,
    /** The source sleep sessions. */
    val sleepResult: HealthResult<List<SleepSessionRecord>>,
    /** Derived sleep summary, or `null` if there is none. */
    val sleep: DailySleepSummary?
)
