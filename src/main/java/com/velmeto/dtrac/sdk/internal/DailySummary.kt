/*
 * Builds one local day's health summary from a HealthClient: activity totals and exercise for the
 * day, plus sleep sessions read over a lookback window. Each loader first checks that the config
 * holds the health types it needs. It then builds a HealthQuery carrying the config's origin and
 * paging limits, and checks for cancellation between reads. Sleep is summarized twice, first to
 * find the main session and then to attach the main-sleep duration to that session only. A
 * separate freshness check reads one type over a window sized from a maximum age.
 */
package com.velmeto.dtrac.sdk.internal

import androidx.health.connect.client.records.SleepSessionRecord
import com.velmeto.dtrac.sdk.TimeRange
import com.velmeto.dtrac.sdk.collector.DailyHealthSummary
import com.velmeto.dtrac.sdk.collector.DailySleepResult
import com.velmeto.dtrac.sdk.collector.SleepSummaryPolicy
import com.velmeto.dtrac.sdk.health.DailyActivitySummary
import com.velmeto.dtrac.sdk.health.DataFreshness
import com.velmeto.dtrac.sdk.health.HealthClient
import com.velmeto.dtrac.sdk.health.HealthQuery
import com.velmeto.dtrac.sdk.health.HealthType
import com.velmeto.dtrac.sdk.health.SleepInput
import com.velmeto.dtrac.sdk.health.assessDataFreshness
import com.velmeto.dtrac.sdk.health.summarizeActivityDay
import com.velmeto.dtrac.sdk.health.summarizeSleepDay
import com.velmeto.dtrac.sdk.healthcollection.HealthCollectionConfig
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

suspend fun HealthClient.buildDailySummary(
    config: HealthCollectionConfig, sleepSummaryPolicy: SleepSummaryPolicy, mainSleepDuration: Duration?,
    zoneId: ZoneId, localDate: LocalDate, sleepLookbackDays: Long, includeActiveData: Boolean,
): DailyHealthSummary {
    // This is stricter than loadActivityDay, which needs only Exercise and one metric; a missing
    // type raises IllegalStateException before any read.
    check(
        config.types.containsAll(activityMetricTypes() + setOf(HealthType.Exercise, HealthType.Sleep)),
    ) {
        "Daily summary requires Steps, Distance, ActiveCalories, TotalCalories, Exercise and Sleep in config"
    }
    // A value of 0 loads only the requested day; a value outside 0..7 raises
    // IllegalArgumentException.
    require(sleepLookbackDays in 0..7L) { "sleepLookbackDays must be between 0 and 7" }
    // Activity is read fully before sleep, so the reads run one after another.
    val activity = loadActivityDay(config, zoneId, localDate, includeActiveData)
    val sleep =
        loadDailySleep(
            config, sleepSummaryPolicy, mainSleepDuration, zoneId, localDate, sleepLookbackDays,
            includeActiveData,
        )
    return DailyHealthSummary(activity, sleep.records, sleep.summary)
}

fun activityMetricTypes(): Set<HealthType<*>> =
    setOf(HealthType.Steps, HealthType.Distance, HealthType.ActiveCalories, HealthType.TotalCalories)

suspend fun HealthClient.loadActivityDay(
    config: HealthCollectionConfig, zoneId: ZoneId, localDate: LocalDate, includeActiveData: Boolean,
): DailyActivitySummary {
    // Only configured metrics are totalled; a config with Steps and Sleep but no other metric
    // yields just {Steps}.
    val activityTypes =
        activityMetricTypes()
            .intersect(config.types)
    check(
        HealthType.Exercise in config.types && activityTypes.isNotEmpty(),
    ) { "Configure Exercise and at least one activity metric" }
    val range = TimeRange.day(localDate, zoneId)
    val query = buildHealthQuery(config, range, includeActiveData)
    // Checking between reads makes a cancelled caller stop before the next read starts.
    currentCoroutineContext().ensureActive()
    val totals = activityTotals(query, activityTypes)
    currentCoroutineContext().ensureActive()
    val exercise = read(HealthType.Exercise, query)
    currentCoroutineContext().ensureActive()
    return summarizeActivityDay(localDate, zoneId, totals, exercise)
}

suspend fun HealthClient.loadDailySleep(
    config: HealthCollectionConfig, sleepSummaryPolicy: SleepSummaryPolicy, mainSleepDuration: Duration?,
    zoneId: ZoneId, localDate: LocalDate, sleepLookbackDays: Long, includeActiveData: Boolean,
): DailySleepResult {
    check(HealthType.Sleep in config.types) { "Configure Sleep" }
    require(sleepLookbackDays in 0..7L) { "sleepLookbackDays must be between 0 and 7" }
    val range = TimeRange.day(localDate, zoneId)
    // The window starts at midnight sleepLookbackDays earlier and ends where the day's range ends;
    // with lookback 1 for the 10th it starts at the 9th's midnight, so sessions beginning the
    // previous evening are read.
    val loadingRange = TimeRange(localDate.minusDays(sleepLookbackDays).atStartOfDay(zoneId).toInstant(), range.end)
    val query = buildHealthQuery(config, loadingRange, includeActiveData)
    currentCoroutineContext().ensureActive()
    val result = read(HealthType.Sleep, query)
    currentCoroutineContext().ensureActive()
    @Suppress(
        "UNCHECKED_CAST")
    // Null data gives null inputs, and the null then carries through to a null summary.
    val inputs =
        (result.data as List<SleepSessionRecord>?)
            ?.map(::SleepInput)
    val context =
        inputs?.let {
            // The first pass exists only to learn which session counts as the main sleep.
            summarizeSleepDay(
                it, localDate, zoneId, sleepSummaryPolicy.dateBasis,
                sleepSummaryPolicy.boundary, sleepSummaryPolicy.mainSleepPolicy,
            )
        }
    // Second pass: only the main sleep session receives the given duration.
    val summary =
        context?.sessions?.mapIndexed { index, session ->
            SleepInput(
                session.record,
                if (index == context.mainSleepIndex) mainSleepDuration else null,
            )
        }?.let {
            // The second pass uses the same policy settings so that the sessions and the main
            // index match the first pass.
            summarizeSleepDay(
                it, localDate, zoneId, sleepSummaryPolicy.dateBasis,
                sleepSummaryPolicy.boundary, sleepSummaryPolicy.mainSleepPolicy,
            )
        }
    currentCoroutineContext().ensureActive()
    // The raw read result is returned even when the summary is null.
    return DailySleepResult(result, summary)
}

suspend fun HealthClient.checkDataFreshness(
    config: HealthCollectionConfig, type: HealthType<*>, maxAge: Duration, now: Instant,
    includeActiveData: Boolean,
): DataFreshness {
    check(type in config.types) { "Health type must be included in config" }
    require(!maxAge.isNegative && !maxAge.isZero) { "maxAge must be positive" }
    // The window is twice maxAge; with maxAge of one hour it covers the two hours before now.
    val range = TimeRange(now.minus(maxAge.multipliedBy(2)), now)
    currentCoroutineContext().ensureActive()
    val query = buildHealthQuery(config, range, includeActiveData)
    val result = read(type, query)
    currentCoroutineContext().ensureActive()
    return result.assessDataFreshness(maxAge, now)
}

/**
 * The config's per-type record and page limits become the query's record and page caps.
 */
fun buildHealthQuery(
    config: HealthCollectionConfig, range: TimeRange, includeActiveData: Boolean,
): HealthQuery =
    HealthQuery(
        range = range, originPackages = config.originPackages, background = includeActiveData,
        maxRecords = config.maxRecordsPerType, maxPages = config.maxPagesPerType,
    )
