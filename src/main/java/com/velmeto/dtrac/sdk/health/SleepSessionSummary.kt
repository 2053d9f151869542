package com.velmeto.dtrac.sdk.health

import androidx.health.connect.client.records.SleepSessionRecord
import java.time.Instant

/**
 * Result of selecting the main sleep episode.
 *
 * [boundary] tells you whether [sleepOnset]/[wakeTime] were refined to the sleep stages or come
 * from the raw session start/end.
 */
public data class SleepSessionSummary(
    val record: SleepSessionRecord,
    val boundary: SleepBoundary,
    val sleepOnset: Instant?,
    val wakeTime: Instant?,
    val summary: SleepSummary,
)
