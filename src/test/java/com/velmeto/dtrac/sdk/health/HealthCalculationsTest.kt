/*
 * Unit tests for the health calculation functions, run without an Android runtime. The functions
 * cover sleep summaries per record, per session with a chosen boundary, and per day with a date
 * basis and a main-sleep policy. They also cover activity-day exercise time with segment clipping
 * and union, and freshness assessed from a HealthResult. Helpers build sleep and exercise records
 * from minute offsets and flat (start, end, type) triples. result() wraps data in a HealthResult
 * with a fixed missing-permission set, so the tests can check that this set passes through
 * unchanged.
 */
package com.velmeto.dtrac.sdk.health

import androidx.health.connect.client.records.ExerciseSegment.Companion.EXERCISE_SEGMENT_TYPE_PAUSE as PAUSE
import androidx.health.connect.client.records.ExerciseSegment.Companion.EXERCISE_SEGMENT_TYPE_REST as REST
import androidx.health.connect.client.records.ExerciseSegment.Companion.EXERCISE_SEGMENT_TYPE_RUNNING as RUN
import androidx.health.connect.client.records.ExerciseSegment
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.SleepSessionRecord.Companion.STAGE_TYPE_AWAKE as AWAKE
import androidx.health.connect.client.records.SleepSessionRecord.Companion.STAGE_TYPE_AWAKE_IN_BED as IN_BED
import androidx.health.connect.client.records.SleepSessionRecord.Companion.STAGE_TYPE_DEEP as DEEP
import androidx.health.connect.client.records.SleepSessionRecord.Companion.STAGE_TYPE_LIGHT as LIGHT
import androidx.health.connect.client.records.SleepSessionRecord.Companion.STAGE_TYPE_OUT_OF_BED as OUT
import androidx.health.connect.client.records.SleepSessionRecord.Companion.STAGE_TYPE_REM as REM
import androidx.health.connect.client.records.SleepSessionRecord.Companion.STAGE_TYPE_UNKNOWN as UNKNOWN
import androidx.health.connect.client.records.metadata.Metadata
import com.velmeto.dtrac.sdk.TimeRange
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset.UTC
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** Plain JUnit: connect-client records need no Android runtime. Times are minutes from 2025-03-01T00:00Z. */
class HealthCalculationsTest {
    private val base = Instant.parse("2025-03-01T00:00:00Z")
    private val day = LocalDate.of(2025, 3, 1)
    /**
     * Negative minutes fall on the previous day, and m(1440) is the next midnight.
     */
    private fun m(min: Int): Instant = base.plusSeconds(min * 60L)
    private fun min(n: Long) = Duration.ofMinutes(n)

    /** Stages as (start, end, type) triples. */
    private fun sleep(start: Int, end: Int, vararg s: Int) = SleepSessionRecord(
        m(start), null, m(end), null, Metadata.manualEntry(),
        stages = s.toList().chunked(3).map { SleepSessionRecord.Stage(m(it[0]), m(it[1]), it[2]) },
    )

    /** Segments as (start, end, type) triples. */
    private fun workout(start: Int, end: Int, vararg s: Int) = ExerciseSessionRecord(
        m(start), null, m(end), null, Metadata.manualEntry(), ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, null, null,
        s.toList().chunked(3).map { ExerciseSegment(m(it[0]), m(it[1]), it[2]) }, emptyList(), exerciseRoute = null,
    )

    /**
     * Every result carries missingPermissions = {"p"}. The freshness check asserts that this set
     * is copied through to its output.
     */
    private fun <T> result(status: HealthStatus, data: T?, range: TimeRange, latest: Instant? = null, origins: Set<String> = emptySet()) =
        HealthResult(status, data, base, HealthQuery(range, origins), latest, missingPermissions = setOf("p"))

    @Test
    fun summarizeSleepCoverageAndEfficiency() {
        // Given out of order: 30 min awake in bed, then 450 min asleep.
        val full = sleep(0, 480, 240, 420, DEEP, 0, 30, IN_BED, 420, 480, REM, 30, 240, LIGHT)
        // 450 minutes of sleep over 500 minutes in bed gives an efficiency of 90 %.
        full.summarizeSleep(min(500)).run {
            assertEquals(SleepCoverage.COMPLETE, stageCoverage)
            assertEquals(min(450), totalSleepTime)
            assertEquals(min(480), sessionDuration)
            assertEquals(90.0, efficiencyPercent!!, 1e-9)
            assertNull(efficiencyIssue)
        }
        assertEquals(100.0, full.summarizeSleep(min(450)).efficiencyPercent!!, 1e-9)
        // Without a time in bed there is no efficiency, but the total sleep time is still
        // computed.
        assertEquals(EfficiencyIssue.TIME_IN_BED_REQUIRED, full.summarizeSleep().efficiencyIssue)
        assertEquals(min(450), full.summarizeSleep().totalSleepTime)
        // A time in bed shorter than the 450 minutes of sleep, a zero time, or a negative time is
        // each flagged INVALID_TIME_IN_BED.
        for (bad in listOf(min(449), Duration.ZERO, min(-1))) {
            assertEquals(EfficiencyIssue.INVALID_TIME_IN_BED, full.summarizeSleep(bad).efficiencyIssue)
        }
        // The cases are: no stages at all, a gap at 200–210, an uncovered start from 0 to 10, an
        // uncovered end from 470 to 480, and a stage of unknown type.
        val incomplete = mapOf(
            sleep(0, 480) to SleepCoverage.MISSING_STAGES,
            sleep(0, 480, 0, 200, LIGHT, 210, 480, DEEP) to SleepCoverage.GAP_OR_OVERLAP,
            sleep(0, 480, 10, 480, LIGHT) to SleepCoverage.GAP_OR_OVERLAP,
            sleep(0, 480, 0, 470, LIGHT) to SleepCoverage.GAP_OR_OVERLAP,
            sleep(0, 480, 0, 240, LIGHT, 240, 480, UNKNOWN) to SleepCoverage.UNKNOWN_STAGE,
            // An unknown stage after a gap keeps the gap.
            sleep(0, 480, 0, 240, LIGHT, 250, 480, UNKNOWN) to SleepCoverage.GAP_OR_OVERLAP,
        )
        // Any coverage short of COMPLETE nulls both the total and the efficiency, even when the
        // time in bed is valid.
        for ((record, coverage) in incomplete) {
            val s = record.summarizeSleep(min(500))
            assertEquals(coverage, s.stageCoverage)
            assertNull(s.totalSleepTime)
            assertNull(s.efficiencyPercent)
            assertEquals(EfficiencyIssue.INCOMPLETE_SLEEP, s.efficiencyIssue)
        }
    }

    @Test
    fun summarizeSleepSessionBounds() {
        // The stages are awake 0–30, light 30–200, awake 200–210, REM 210–450 and out-of-bed
        // 450–480. Sleep is 170 + 240 = 410 minutes.
        val rec = sleep(0, 480, 0, 30, AWAKE, 30, 200, LIGHT, 200, 210, AWAKE, 210, 450, REM, 450, 480, OUT)
        summarizeSleepSession(SleepInput(rec, min(480)), SleepBoundary.SESSION).run {
            assertEquals(m(0) to m(480), sleepOnset to wakeTime)
            assertEquals(min(410), summary.totalSleepTime)
        }
        // SLEEP_STAGES trims the leading awake stage and the trailing out-of-bed stage to give
        // bounds of 30 to 450. The awake stage in the middle does not split the night.
        summarizeSleepSession(SleepInput(rec), SleepBoundary.SLEEP_STAGES).run {
            assertEquals(m(30) to m(450), sleepOnset to wakeTime)
            assertEquals(SleepBoundary.SLEEP_STAGES, boundary)
        }
        // Incomplete stages give no stage bounds, while SESSION keeps the record's own.
        val gap = SleepInput(sleep(0, 480, 0, 200, LIGHT, 300, 480, DEEP))
        assertEquals(null to null, summarizeSleepSession(gap, SleepBoundary.SLEEP_STAGES).let { it.sleepOnset to it.wakeTime })
        assertEquals(m(0) to m(480), summarizeSleepSession(gap, SleepBoundary.SESSION).let { it.sleepOnset to it.wakeTime })
    }

    /**
     * The defaults are START_DATE, the base day and UTC, with session bounds.
     */
    private fun sleepDay(inputs: List<SleepInput>, policy: MainSleepPolicy, basis: SleepDateBasis = SleepDateBasis.START_DATE, date: LocalDate = day, zone: ZoneId = UTC) =
        summarizeSleepDay(inputs, date, zone, basis, SleepBoundary.SESSION, policy)

    @Test
    fun summarizeSleepDayBasisIssuesAndMainSleep() {
        val longest = MainSleepPolicy.LONGEST_SESSION
        val mostSleep = MainSleepPolicy.LONGEST_SLEEP_TIME
        // 23:00 on 1 March to 07:00 on 2 March.
        val night = listOf(SleepInput(sleep(1380, 1860, 1380, 1860, LIGHT)))
        // Under START_DATE the night belongs to the base day. Under END_DATE it belongs only to
        // the next day, where it counts its 480 minutes.
        assertEquals(1, sleepDay(night, longest).sessions.size)
        assertEquals(DailySleepIssue.NO_SESSIONS, sleepDay(night, longest, SleepDateBasis.END_DATE).issue)
        assertEquals(min(480), sleepDay(night, longest, SleepDateBasis.END_DATE, day.plusDays(1)).totalSleepTime)
        // At UTC+2 it starts at 01:00 on 2 March.
        assertEquals(1, sleepDay(night, longest, date = day.plusDays(1), zone = ZoneId.of("+02:00")).sessions.size)
        // An empty input gives NO_SESSIONS, with no main sleep and no total.
        sleepDay(emptyList(), longest).run {
            assertEquals(DailySleepIssue.NO_SESSIONS, issue)
            assertNull(mainSleepIndex)
            assertNull(totalSleepTime)
        }

        // a: longer session, less sleep; b: touches a, shorter, more sleep. Given in reverse order.
        val a = SleepInput(sleep(0, 600, 0, 300, AWAKE, 300, 600, LIGHT))
        val b = SleepInput(sleep(600, 1000, 600, 1000, DEEP))
        // The sessions come back sorted by start. LONGEST_SESSION picks a at index 0, and the
        // total is 300 + 400 = 700 minutes.
        sleepDay(listOf(b, a), longest).run {
            assertEquals(listOf(a.record, b.record), sessions.map { it.record })
            assertNull(issue)
            assertEquals(0, mainSleepIndex)
            assertEquals(min(700), totalSleepTime)
        }
        // By sleep time, b's 400 minutes beat a's 300 minutes, so index 1 is chosen.
        assertEquals(1, sleepDay(listOf(a, b), mostSleep).mainSleepIndex)

        // No stages on the longest session: the sleep-time policy picks nothing.
        val noStages = SleepInput(sleep(0, 700))
        val shortNap = SleepInput(sleep(800, 900, 800, 900, LIGHT))
        // The 700-minute unstaged session is still chosen as main sleep. However, its unknown
        // sleep time nulls the day's total.
        sleepDay(listOf(noStages, shortNap), longest).run {
            assertEquals(DailySleepIssue.INCOMPLETE_STAGES, issue)
            assertEquals(0, mainSleepIndex)
            assertNull(totalSleepTime)
        }
        // The nap's 100 known minutes are not enough to make it the main sleep.
        assertNull(sleepDay(listOf(noStages, shortNap), mostSleep).mainSleepIndex)

        // A later session nested in a long one is an overlap; overlap is reported before missing stages.
        val nested = listOf(noStages, SleepInput(sleep(100, 200, 100, 200, LIGHT)), SleepInput(sleep(300, 400, 300, 400, LIGHT)))
        // The first case nests two sessions inside the 0–700 session. The second case overlaps a
        // (0–600) with a session at 500–1000 by 100 minutes.
        for (inputs in listOf(nested, listOf(a, SleepInput(sleep(500, 1000, 500, 1000, DEEP))))) {
            sleepDay(inputs, longest).run {
                assertEquals(DailySleepIssue.OVERLAPPING_SESSIONS, issue)
                assertNull(totalSleepTime)
            }
        }
    }

    @Test
    fun summarizeActivityDayClipsPausesAndUnions() {
        val range = TimeRange.day(day, UTC)
        assertEquals(m(0) to m(1440), range.start to range.end)
        val berlin = ZoneId.of("Europe/Berlin")
        // In Europe/Berlin the spring clock-change day lasts 23 h and the autumn one lasts 25 h.
        assertEquals(23L, TimeRange.day(LocalDate.of(2025, 3, 30), berlin).let { Duration.between(it.start, it.end).toHours() })
        assertEquals(25L, TimeRange.day(LocalDate.of(2025, 10, 26), berlin).let { Duration.between(it.start, it.end).toHours() })

        val totals = result(HealthStatus.AVAILABLE, ActivityTotals(steps = 100), range)
        // Over midnight with a pause across it: 00:10–01:00 counts.
        val overMidnight = workout(-60, 60, -30, 10, PAUSE)
        // 10:00–12:00 with a rest 10:30–10:40; a running segment stays active.
        val withRest = workout(600, 720, 630, 640, REST, 650, 660, RUN)
        // One crossing its end, one nested inside it; two more outside the day.
        val sessions = listOf(overMidnight, withRest, workout(690, 750), workout(645, 655), workout(-60, 0), workout(1440, 1500))
        summarizeActivityDay(day, UTC, totals, result(HealthStatus.AVAILABLE, sessions, range)).run {
            assertEquals(4, exerciseSessionCount)
            // 50 + (30 + 80 ∪ 60 ∪ 10 = 140).
            assertEquals(min(190), exerciseActiveTime)
            // The removed overlap is 690–720 against withRest (30 minutes) plus the nested 645–655
            // (10 minutes). That makes 180 − 140 = 40 minutes.
            assertEquals(min(40), overlapRemoved)
            assertEquals(totals, this.totals)
        }

        // The count is 0 for readable data or NO_DATA, unknown otherwise.
        val counts = mapOf(
            result(HealthStatus.AVAILABLE, listOf(workout(1440, 1500)), range) to 0,
            result<List<ExerciseSessionRecord>>(HealthStatus.NO_DATA, null, range) to 0,
            result(HealthStatus.PERMISSION_REQUIRED, sessions.take(0), range) to null,
            result(HealthStatus.LIMIT_EXCEEDED, sessions, range) to null,
        )
        // Even readable data with no in-day sessions leaves the active time and the overlap null.
        for ((exercise, count) in counts) {
            summarizeActivityDay(day, UTC, totals, exercise).run {
                assertEquals(count, exerciseSessionCount)
                assertNull(exerciseActiveTime)
                assertNull(overlapRemoved)
            }
        }
        // An exercise result must be queried over the exact day with no origin filter. A 1-hour
        // range or an origin set each throws IllegalArgumentException.
        val empty = emptyList<ExerciseSessionRecord>()
        assertThrows(IllegalArgumentException::class.java) {
            summarizeActivityDay(day, UTC, totals, result(HealthStatus.AVAILABLE, empty, TimeRange(m(0), m(60))))
        }
        assertThrows(IllegalArgumentException::class.java) {
            summarizeActivityDay(day, UTC, totals, result(HealthStatus.AVAILABLE, empty, range, origins = setOf("a")))
        }

        // Unclipped, the session is 120 minutes minus the 40-minute pause, which is 80. Clipped to
        // the day, it is 60 minutes minus 10 minutes of pause, which is 50.
        assertEquals(min(80), overMidnight.exerciseActiveDuration())
        assertEquals(min(50), overMidnight.exerciseActiveDuration(range))
        assertEquals(min(110), withRest.exerciseActiveDuration())
        // A range that ends at the session's start contributes zero.
        assertEquals(Duration.ZERO, withRest.exerciseActiveDuration(TimeRange(m(0), m(600))))
    }

    @Test
    fun assessDataFreshnessStatuses() {
        // Noon with a 4 h maxAge, checked over a full 24 h window that ends at now.
        val now = m(720)
        val maxAge = Duration.ofHours(4)
        val window = TimeRange(now.minus(Duration.ofDays(1)), now)
        // Builds a result with the given latest timestamp, then checks the freshness status and
        // issue. It also checks that the source status and missing permissions pass through.
        fun check(status: HealthStatus, latest: Instant?, expected: DataFreshnessStatus, issue: FreshnessIssue? = null, range: TimeRange = window) =
            result(status, Unit, range, latest).assessDataFreshness(maxAge, now).also {
                assertEquals("$status $latest $range", expected to issue, it.status to it.issue)
                assertEquals(status to setOf("p"), it.sourceStatus to it.missingPermissions)
            }

        // An age exactly equal to maxAge is still recent, and recordAge reports 4 h.
        assertEquals(maxAge, check(HealthStatus.AVAILABLE, now - maxAge, DataFreshnessStatus.RECENT_RECORD).recordAge)
        check(HealthStatus.AVAILABLE, now - maxAge - Duration.ofSeconds(1), DataFreshnessStatus.STALE_RECORD)
        check(HealthStatus.AVAILABLE, null, DataFreshnessStatus.UNKNOWN, FreshnessIssue.MISSING_TIMESTAMP)
        // A timestamp after now is marked FUTURE_TIMESTAMP and gives no age.
        assertNull(check(HealthStatus.AVAILABLE, now.plusSeconds(1), DataFreshnessStatus.UNKNOWN, FreshnessIssue.FUTURE_TIMESTAMP).recordAge)
        check(HealthStatus.NO_DATA, null, DataFreshnessStatus.NO_RECORDS)
        // A window that misses part of [now - maxAge, now] proves nothing.
        for (short in listOf(TimeRange(now - Duration.ofHours(2), now), TimeRange(now - maxAge, now - Duration.ofMinutes(1)))) {
            check(HealthStatus.NO_DATA, null, DataFreshnessStatus.UNKNOWN, FreshnessIssue.INSUFFICIENT_QUERY_WINDOW, short)
            // Even a 5-hour-old record, older than maxAge, is not reported as stale through a
            // window this short.
            check(HealthStatus.AVAILABLE, now - Duration.ofHours(5), DataFreshnessStatus.UNKNOWN, FreshnessIssue.INSUFFICIENT_QUERY_WINDOW, short)
        }
        // Blocking statuses win over a recent record.
        val blocked = mapOf(
            HealthStatus.PERMISSION_REQUIRED to DataFreshnessStatus.PERMISSION_REQUIRED,
            HealthStatus.UNAVAILABLE to DataFreshnessStatus.SOURCE_UNAVAILABLE,
            HealthStatus.PROVIDER_UPDATE_REQUIRED to DataFreshnessStatus.SOURCE_UNAVAILABLE,
            HealthStatus.FEATURE_UNAVAILABLE to DataFreshnessStatus.SOURCE_UNAVAILABLE,
            HealthStatus.FAILED to DataFreshnessStatus.QUERY_FAILED,
            HealthStatus.LIMIT_EXCEEDED to DataFreshnessStatus.QUERY_FAILED,
            HealthStatus.CLOSED to DataFreshnessStatus.CLOSED,
        )
        for ((source, expected) in blocked) {
            // recordAge is still computed as 1 h while the blocking status decides the outcome.
            assertEquals(Duration.ofHours(1), check(source, now - Duration.ofHours(1), expected).recordAge)
        }
        // A zero maxAge is rejected.
        assertThrows(IllegalArgumentException::class.java) {
            result(HealthStatus.AVAILABLE, Unit, window).assessDataFreshness(Duration.ZERO, now)
        }
    }
}
