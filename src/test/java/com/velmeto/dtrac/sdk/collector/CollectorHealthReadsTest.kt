/*
 * Runs the SDK collector's health reads against an in-memory Health Connect stub under
 * Robolectric. Each test seeds records through the stub's static insertAs and grantPermissions
 * calls before building a collector from one SDK instance. The tests then check per-type results,
 * snapshots, sleep, activity and daily summaries, freshness, and windowed recovery. All times are
 * hour offsets from today's UTC midnight through at(), so it is explicit where each record falls
 * relative to day boundaries. The seeding has to happen before the read, because the collector
 * only sees what the stub already holds.
 */
package com.velmeto.dtrac.sdk.collector

import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import com.velmeto.dtrac.sdk.DtracSdk
import com.velmeto.dtrac.sdk.TimeRange
import com.velmeto.dtrac.sdk.collection.CollectionSensor
import com.velmeto.dtrac.sdk.collection.SensorCollectionConfig
import com.velmeto.dtrac.sdk.health.ActivityTotals
import com.velmeto.dtrac.sdk.health.DataFreshnessStatus
import com.velmeto.dtrac.sdk.health.HealthStatus
import com.velmeto.dtrac.sdk.health.HealthType
import com.velmeto.dtrac.sdk.health.MainSleepPolicy
import com.velmeto.dtrac.sdk.health.SleepBoundary
import com.velmeto.dtrac.sdk.health.SleepDateBasis
import com.velmeto.dtrac.sdk.healthcollection.HealthCollectionBatch
import com.velmeto.dtrac.sdk.healthcollection.HealthCollectionConfig
import com.velmeto.dtrac.sdk.stubs.healthconnect.InMemoryHealthConnect
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CollectorHealthReadsTest {
    /**
     * JUnit builds a new test-class instance for each test method, so every test gets its own SDK
     * and its own today and midnight values.
     */
    private val sdk = DtracSdk.create(RuntimeEnvironment.getApplication())
    private val utc = ZoneOffset.UTC
    private val today = LocalDate.now(utc)
    private val midnight = today.atStartOfDay(utc).toInstant()
    private val origin = "com.sec.android.app.shealth" // the one origin the default config reads
    /**
     * The summary tests use this policy. It dates a night by the day it ends, takes the session's
     * own start and end as bounds, and picks the longest session as main sleep.
     */
    private val policy = SleepSummaryPolicy(SleepDateBasis.END_DATE, SleepBoundary.SESSION, MainSleepPolicy.LONGEST_SESSION)

    /**
     * Negative hours reach into the previous day. For example, at(-1) is 23:00 yesterday, and
     * at(24) is the next midnight.
     */
    private fun at(hours: Long): Instant = midnight.plus(Duration.ofHours(hours))

    /**
     * Seeds the following under the configured origin: a night from 23:00 yesterday to 07:00 today
     * that is fully staged as 4 h light plus 4 h deep, 1,000 steps between 00:00 and 01:00, and a
     * run from 10:00 to 11:00.
     */
    private fun seedNightAndDay() {
        val stages = listOf(
            SleepSessionRecord.Stage(at(-1), at(3), SleepSessionRecord.STAGE_TYPE_LIGHT),
            SleepSessionRecord.Stage(at(3), at(7), SleepSessionRecord.STAGE_TYPE_DEEP),
        )
        InMemoryHealthConnect.insertAs(
            origin,
            SleepSessionRecord(at(-1), null, at(7), null, Metadata.manualEntry(), null, null, stages),
            StepsRecord(at(0), null, at(1), null, 1_000, Metadata.manualEntry()),
            ExerciseSessionRecord(at(10), null, at(11), null, Metadata.manualEntry(), ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, null, null, exerciseRoute = null),
        )
        // These 500 steps come from a second origin. The 1,000-step total asserted later shows
        // that they are filtered out.
        InMemoryHealthConnect.insertAs("com.other.app", StepsRecord(at(2), null, at(3), null, 500, Metadata.manualEntry()))
        // Read permission is granted for every health type except ActivityIntensity, and that type
        // is absent from the default collector's result keys.
        InMemoryHealthConnect.grantPermissions(*HealthType.all.filter { it != HealthType.ActivityIntensity }.map { it.getReadPermission() }.toTypedArray())
    }

    @Test
    fun readsEveryConfiguredTypeFromTheDefaultCollector() = runBlocking<Unit> {
        seedNightAndDay()
        val collector = sdk.md4bdCollector()
        val results = collector.readToday(utc)
        // The key order is asserted as a list, so readToday must return its types in this fixed
        // order.
        assertEquals(listOf(HealthType.Steps, HealthType.Distance, HealthType.ActiveCalories, HealthType.TotalCalories,
            HealthType.HeartRate, HealthType.Hrv, HealthType.Exercise, HealthType.Sleep), results.keys.toList())
        assertEquals(ActivityTotals(steps = 1_000), results.getValue(HealthType.Steps).data) // only the configured origin
        // Heart rate is permitted but has no records, so it reports NO_DATA rather than an error.
        assertEquals(HealthStatus.NO_DATA, results.getValue(HealthType.HeartRate).status)
        assertEquals(1, (results.getValue(HealthType.Sleep).data as List<*>).size) // read from yesterday's midnight
        // The night runs past today's midnight, so a lookback of 0 still reads it.
        assertEquals(HealthStatus.AVAILABLE, collector.readToday(utc, sleepLookbackDays = 0)[HealthType.Sleep]!!.status)
        // A lookback of 0 is accepted above, while a lookback of 8 days is rejected.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { collector.readToday(utc, sleepLookbackDays = 8) } }

        val snapshot = collector.readTodaySnapshot(utc)
        assertEquals(1_000L, snapshot.steps!!.data)
        assertEquals(1, snapshot.exercise!!.data!!.size)
        // An explicit activity day plus a ±24 h sleep window yields the same sleep data as the
        // today snapshot.
        assertEquals(snapshot.sleep!!.data, collector.readSnapshot(TimeRange.day(today, utc), TimeRange(at(-24), at(24))).sleep!!.data)

        assertTrue(HealthType.Sleep.getReadPermission() in collector.healthPermissions())
        // Asking for background permissions adds the background-read permission string to the
        // list.
        assertTrue("android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND" in collector.healthPermissions(background = true))
        assertEquals(HealthStatus.AVAILABLE, collector.inspectHealth().status)
        // In this environment, the background check reports FEATURE_UNAVAILABLE while the
        // foreground check reports AVAILABLE.
        assertEquals(HealthStatus.FEATURE_UNAVAILABLE, collector.inspectHealth(background = true).status)
        // Called only to show that building the contract does not throw.
        collector.healthPermissionContract()
    }

    @Test
    fun summarisesTheDayFromStoredRecords() = runBlocking<Unit> {
        seedNightAndDay()
        val collector = sdk.md4bdCollector()
        // Under END_DATE the night ends at 07:00 today, so it belongs to today. Its total sleep is
        // 4 h light plus 4 h deep, which is 8 h.
        val sleep = collector.readSleepSummary(policy, zone = utc, date = today).summary!!
        assertEquals(Duration.ofHours(8), sleep.totalSleepTime)
        assertEquals(0, sleep.mainSleepIndex)
        // With 10 h given as time in bed, the efficiency is 8 h / 10 h = 80 %.
        val timed = collector.readSleepSummary(policy, Duration.ofHours(10), utc, today).summary!!
        assertEquals(80.0, timed.sessions.single().summary.efficiencyPercent!!, 0.001)

        val activity = collector.readActivitySummary(utc, today)
        assertEquals(Duration.ofHours(1), activity.exerciseActiveTime)
        assertEquals(1, activity.exerciseSessionCount)
        assertEquals(1_000L, activity.totals.data!!.steps)

        // The daily summary must agree with the separate sleep and activity summaries.
        val daily = collector.readDailySummary(policy, zone = utc, date = today)
        assertEquals(activity.exerciseActiveTime, daily.activity.exerciseActiveTime)
        assertEquals(sleep.totalSleepTime, daily.sleep!!.totalSleepTime)
        // This config lists no Sleep type, so both summaries that need sleep data throw
        // IllegalStateException.
        val noSleep = sdk.collector(DtracCollectionConfig(health = HealthCollectionConfig(setOf(HealthType.Steps, HealthType.Exercise))))
        assertThrows(IllegalStateException::class.java) { runBlocking { noSleep.readDailySummary(policy, zone = utc, date = today) } }
        assertThrows(IllegalStateException::class.java) { runBlocking { noSleep.readSleepSummary(policy, zone = utc, date = today) } }

        // The age is measured from the end of the configured origin's steps record at at(1). At
        // at(2) the age is exactly 1 h, which equals maxAge and still counts as recent, and one
        // second later it is stale.
        val fresh = collector.freshness(HealthType.Steps, Duration.ofHours(1), now = at(2))
        assertEquals(DataFreshnessStatus.RECENT_RECORD, fresh.status)
        assertEquals(DataFreshnessStatus.STALE_RECORD, collector.freshness(HealthType.Steps, Duration.ofHours(1), now = at(2).plusSeconds(1)).status)
        assertEquals(DataFreshnessStatus.NO_RECORDS, collector.freshness(HealthType.HeartRate, Duration.ofHours(1), now = at(2)).status)
    }

    @Test
    fun recoverHandsOnEachWindowAndResumesAtTheFirstFailure() = runBlocking<Unit> {
        InMemoryHealthConnect.grantPermissions(HealthType.HeartRate.getReadPermission())
        val sample = { hour: Long -> HeartRateRecord(at(hour), null, at(hour + 1), null, listOf(HeartRateRecord.Sample(at(hour), 60)), Metadata.manualEntry()) }
        // With 1-day windows, records land as follows: hour 0 falls in the first day, hours 30 and
        // 31 both fall in the second day, and the third day is empty.
        InMemoryHealthConnect.insertAs("com.watch", sample(0), sample(30), sample(31))
        // maxRecordsPerType = 1 lets the first day through but makes the second day's two records
        // hit LIMIT_EXCEEDED.
        val collector = sdk.collector(DtracCollectionConfig(health = HealthCollectionConfig(setOf(HealthType.HeartRate), maxRecordsPerType = 1)))
        val batches = mutableListOf<HealthCollectionBatch>()
        val range = TimeRange(at(0), at(72))

        // The failing window is still handed to the callback, so two windows are delivered.
        // Recovery then stops, and resumeFrom is the start of the failing window, so the third day
        // is never read.
        val result = collector.recoverHealth(range, Duration.ofDays(1)) { batches += it }
        assertEquals(2, result.deliveredWindows)
        assertEquals(at(24), result.resumeFrom)
        assertEquals(mapOf(HealthType.HeartRate to HealthStatus.LIMIT_EXCEEDED), result.issues)
        assertEquals(listOf(at(0), at(24)), batches.map { it.query.range.start })

        val rest = collector.recoverHealth(TimeRange(at(48), at(72)), Duration.ofHours(5)) { batches += it }
        assertEquals(5, rest.deliveredWindows) // 24 h in 5 h windows: four whole and the 4 h remainder
        assertNull(rest.resumeFrom)
        assertTrue(rest.completed)
        // Each pair is a range and a chunk size that recoverHealth rejects with
        // IllegalArgumentException: a 31-day range, a 59-second chunk, an 8-day chunk, and a
        // 30-day range cut into one-minute windows.
        for ((r, chunk) in listOf(TimeRange(at(0), at(24 * 31)) to Duration.ofDays(1), range to Duration.ofSeconds(59),
            range to Duration.ofDays(8), TimeRange(at(0), at(24 * 30)) to Duration.ofMinutes(1))) {
            assertThrows(IllegalArgumentException::class.java) { runBlocking { collector.recoverHealth(r, chunk) {} } }
        }
    }

    @Test
    fun aCollectorWithoutHealthRefusesHealthReads() {
        // This collector is configured with sensors only and has no health config.
        val sensorsOnly = sdk.collector(DtracCollectionConfig(sensors = SensorCollectionConfig(setOf(CollectionSensor.LIGHT))))
        // The lambdas are suspend functions that cover four health entry points: today's read,
        // recovery, freshness and inspection.
        val reads = listOf<suspend () -> Any>(
            { sensorsOnly.readToday() }, { sensorsOnly.recoverHealth(TimeRange(at(0), at(1))) {} },
            { sensorsOnly.freshness(HealthType.Steps, Duration.ofHours(1)) }, { sensorsOnly.inspectHealth() },
        )
        for (read in reads) {
            // assertThrows takes a plain block, so runBlocking drives each suspend call inside it.
            // Each call must fail with the same message.
            val error = assertThrows(IllegalStateException::class.java) { runBlocking { read() } }
            assertEquals("No health data configured", error.message)
        }
    }
}
