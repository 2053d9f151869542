package com.velmeto.dtrac.sdk.collector

import androidx.health.connect.client.records.SleepSessionRecord
import com.velmeto.dtrac.sdk.health.DailySleepSummary
import com.velmeto.dtrac.sdk.health.HealthResult

/** Sleep records for one day together with their derived summary. */
public data class DailySleepResult(
    /** Full sleep result for the requested day. */
    val records: HealthResult<List<SleepSessionRecord>>,
    /** Daily sleep summary, or `null` if there is none. */
    val summary: DailySleepSummary?
)
