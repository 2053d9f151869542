package com.velmeto.dtrac.sdk.health

import androidx.health.connect.client.records.ExerciseSessionRecord
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId

/**
 * Activity for one calendar day. [exerciseActiveTime] clips exercise sessions to
 * the calendar day and unions them; null when no exercise session falls in the
 * day. [overlapRemoved] is the concurrent time removed.
 */
data class DailyActivitySummary(
    val date: LocalDate,
    val zone: ZoneId,
    val totals: HealthResult<ActivityTotals>,
    val exercise: HealthResult<List<ExerciseSessionRecord>>,
    val exerciseActiveTime: Duration?,
    val exerciseSessionCount: Int?,
    val overlapRemoved: Duration?,
)
