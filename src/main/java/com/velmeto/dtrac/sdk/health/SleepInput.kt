package com.velmeto.dtrac.sdk.health

import androidx.health.connect.client.records.SleepSessionRecord
import java.time.Duration

/** Input for sleep summarization: a sleep session and an optional [timeInBed]. */
public data class SleepInput(
    val record: SleepSessionRecord,
    val timeInBed: Duration? = null,
)
