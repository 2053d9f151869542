/*
 * Exercises the health client from DtracSdk against the in-memory Health Connect stub under
 * Robolectric. Each test first puts the stub in a state: it inserts records under an origin
 * package, grants permissions, turns on features or sets sdkStatus. It then calls read,
 * activityTotals, inspect or requiredPermissions and checks the status, data, latest record time
 * and origin packages that come back. Provider failures come back as statuses rather than
 * exceptions. Only bad arguments to activityTotals and HealthSnapshot.from, and a repeated page
 * token, are expected to throw.
 */
package com.velmeto.dtrac.sdk.health

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import com.velmeto.dtrac.sdk.DtracSdk
import com.velmeto.dtrac.sdk.TimeRange
import com.velmeto.dtrac.sdk.internal.PagedRecordReader
import com.velmeto.dtrac.sdk.stubs.healthconnect.InMemoryHealthConnect
import java.time.Instant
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
class HealthClientTest {
    /**
     * Base instant for the file: every record and sample time is an offset in seconds from it.
     */
    private val t0 = Instant.parse("2026-03-01T08:00:00Z")
    /**
     * A 24-hour window (86,400 s) from t0, wide enough for every record these tests insert.
     */
    private val day = TimeRange(t0, t0.plusSeconds(86_400))
    private val health = DtracSdk.create(RuntimeEnvironment.getApplication()).health

    /**
     * Builds a 30-second steps record starting minute * 60 s after t0, with no zone offsets;
     * steps(4, 40) runs from 240 s to 270 s and holds 40 steps.
     */
    private fun steps(minute: Long, count: Long) = StepsRecord(
        t0.plusSeconds(minute * 60), null, t0.plusSeconds(minute * 60 + 30), null, count, Metadata.manualEntry(),
    )

    @Test
    fun readJoinsPagesAndHonoursCapsAndOriginFilter() = runBlocking<Unit> {
        // Inserted out of time order and split across two origins, so the counts at the first
        // check prove the results are merged and sorted by time.
        InMemoryHealthConnect.insertAs("com.watch", steps(4, 40), steps(0, 10), steps(2, 20))
        InMemoryHealthConnect.insertAs("com.phone", steps(1, 15), steps(3, 30))
        InMemoryHealthConnect.grantPermissions(HealthType.Steps.getReadPermission())

        // With five records and pageSize 2 the reader needs three pages (2, 2, 1), so the full
        // list shows the pages are joined.
        val all = health.read(HealthType.Steps, HealthQuery(day, pageSize = 2))
        assertEquals(HealthStatus.AVAILABLE, all.status)
        assertEquals(listOf(10L, 15L, 20L, 30L, 40L), all.data!!.map { it.count })
        // The latest time is the end of the newest record: steps(4, 40) ends at 4 * 60 + 30 = 270
        // s after t0.
        assertEquals(t0.plusSeconds(4 * 60 + 30), all.latestRecordTime)
        assertEquals(setOf("com.watch", "com.phone"), all.originPackages)

        // The origin filter keeps only com.watch's three records, and originPackages narrows to
        // match.
        val watch = health.read(HealthType.Steps, HealthQuery(day, originPackages = setOf("com.watch")))
        assertEquals(listOf(10L, 20L, 40L), watch.data!!.map { it.count })
        assertEquals(setOf("com.watch"), watch.originPackages)

        // Five records against maxRecords 4, or against two pages of 2, exceed the cap and give
        // LIMIT_EXCEEDED rather than a cut-down list.
        assertEquals(HealthStatus.LIMIT_EXCEEDED, health.read(HealthType.Steps, HealthQuery(day, pageSize = 2, maxRecords = 4)).status)
        assertEquals(HealthStatus.LIMIT_EXCEEDED, health.read(HealthType.Steps, HealthQuery(day, pageSize = 2, maxPages = 2)).status)
        // The minute before t0 holds nothing, because the earliest record starts exactly at this
        // range's end; the status is NO_DATA, not AVAILABLE with an empty list.
        assertEquals(HealthStatus.NO_DATA, health.read(HealthType.Steps, HealthQuery(TimeRange(t0.minusSeconds(60), t0))).status)
        // A provider that hands the same page token back twice would loop for ever: the reader stops it.
        assertThrows(IllegalStateException::class.java) {
            // The page lambda always returns one item and the same token "again", so the second
            // page would repeat the first.
            runBlocking { PagedRecordReader.readAllPages(100, 10) { listOf(1) to "again" } }
        }
    }

    @Test
    fun heartRateLatestTimeIsItsNewestSample() = runBlocking<Unit> {
        // The samples are listed newest first and the record runs until 600 s, yet the latest time
        // expected is 300 s, the newest sample's time rather than the record end.
        val samples = listOf(HeartRateRecord.Sample(t0.plusSeconds(300), 70), HeartRateRecord.Sample(t0.plusSeconds(60), 65))
        InMemoryHealthConnect.insertAs("com.watch", HeartRateRecord(t0, null, t0.plusSeconds(600), null, samples, Metadata.manualEntry()))
        InMemoryHealthConnect.grantPermissions(HealthType.HeartRate.getReadPermission())
        assertEquals(t0.plusSeconds(300), health.read(HealthType.HeartRate, HealthQuery(day)).latestRecordTime)
    }

    @Test
    fun activityTotalsFillOnlySelectedMetricsWithData() = runBlocking<Unit> {
        // Two steps records of 10 and 15 add up to the 25 expected below.
        InMemoryHealthConnect.insertAs("com.watch", steps(0, 10), steps(1, 15))
        InMemoryHealthConnect.grantPermissions(HealthType.Steps.getReadPermission(), HealthType.Distance.getReadPermission())

        // Distance is selected and permitted but has no records, so its field stays at the default
        // and the totals equal ActivityTotals(steps = 25).
        val totals = health.activityTotals(HealthQuery(day), setOf(HealthType.Steps, HealthType.Distance))
        assertEquals(HealthStatus.AVAILABLE, totals.status)
        assertEquals(ActivityTotals(steps = 25), totals.data)
        assertEquals(setOf("com.watch"), totals.originPackages)
        // With only Distance selected, no metric gets data and the status is NO_DATA.
        assertEquals(HealthStatus.NO_DATA, health.activityTotals(HealthQuery(day), setOf(HealthType.Distance)).status)
        assertThrows(IllegalArgumentException::class.java) {
            // Sleep is not an activity metric, so activityTotals rejects it with an exception
            // rather than a status.
            runBlocking { health.activityTotals(HealthQuery(day), setOf(HealthType.Sleep)) }
        }
    }

    @Test
    fun everyFailureBecomesAStatus() = runBlocking<Unit> {
        val query = HealthQuery(day)
        // Nothing is granted yet, so the result lists exactly the one read permission Sleep needs.
        val missing = health.read(HealthType.Sleep, query)
        assertEquals(HealthStatus.PERMISSION_REQUIRED, missing.status)
        assertEquals(setOf(HealthType.Sleep.getReadPermission()), missing.missingPermissions)

        InMemoryHealthConnect.grantPermissions(HealthType.Sleep.getReadPermission())
        // Once permission is granted, an empty store gives NO_DATA rather than an error.
        assertEquals(HealthStatus.NO_DATA, health.read(HealthType.Sleep, query).status)
        // Background reads and extended history are gated by features the provider lacks here.
        assertEquals(HealthStatus.FEATURE_UNAVAILABLE, health.read(HealthType.Sleep, query.copy(background = true)).status)
        assertEquals(HealthStatus.FEATURE_UNAVAILABLE, health.inspect(setOf(HealthType.Sleep), extendedHistory = true).status)
        // The feature check for ActivityIntensity comes first, so the result is
        // FEATURE_UNAVAILABLE even before any permission is involved.
        assertEquals(HealthStatus.FEATURE_UNAVAILABLE, health.read(HealthType.ActivityIntensity, query).status)
        // connect-client 1.1.0 can't name ActivityIntensity's permission: the throw becomes FAILED with its cause.
        InMemoryHealthConnect.makeFeaturesAvailable(7) // activity intensity, unnamed in 1.1.0
        val failed = health.read(HealthType.ActivityIntensity, query)
        assertEquals(HealthStatus.FAILED, failed.status)
        assertTrue(failed.cause is IllegalArgumentException)

        // A client built directly whose first lambda throws SecurityException while the second
        // reports the SDK as available; the throw maps to PERMISSION_REQUIRED, not FAILED.
        val denied = HealthClient({ throw SecurityException("revoked") }, { HealthConnectClient.SDK_AVAILABLE })
        assertEquals(HealthStatus.PERMISSION_REQUIRED, denied.read(HealthType.Sleep, query).status)

        // sdkStatus maps straight to a status: update required gives PROVIDER_UPDATE_REQUIRED, and
        // plain unavailable gives UNAVAILABLE for inspect as well as read.
        InMemoryHealthConnect.sdkStatus = HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED
        assertEquals(HealthStatus.PROVIDER_UPDATE_REQUIRED, health.read(HealthType.Sleep, query).status)
        InMemoryHealthConnect.sdkStatus = HealthConnectClient.SDK_UNAVAILABLE
        assertEquals(HealthStatus.UNAVAILABLE, health.inspect(setOf(HealthType.Sleep)).status)
        // After close, a read returns CLOSED instead of throwing; this check comes last because
        // the client stays closed.
        health.close()
        assertEquals(HealthStatus.CLOSED, health.read(HealthType.Sleep, query).status)
    }

    @Test
    fun accessListsPermissionsAndGivesAContract() = runBlocking<Unit> {
        // requiredPermissions works from the arguments alone, with nothing granted: the type's
        // read permission plus one permission for each flag set.
        val steps = HealthType.Steps.getReadPermission()
        assertEquals(
            setOf(steps, "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND", "android.permission.health.READ_HEALTH_DATA_HISTORY"),
            health.requiredPermissions(setOf(HealthType.Steps), background = true, extendedHistory = true),
        )
        InMemoryHealthConnect.grantPermissions(steps)
        // inspect reports only the permissions actually granted, here just the steps one.
        val access = health.inspect(setOf(HealthType.Steps))
        assertEquals(HealthStatus.AVAILABLE, access.status)
        assertEquals(setOf(steps), access.grantedPermissions)
        // Only the type of the returned contract is checked; it is not launched.
        assertTrue(health.permissionContract() is androidx.activity.result.contract.ActivityResultContract<*, *>)
    }

    @Test
    fun snapshotTypesEachResultAndRefusesTheWrongShape() {
        val query = HealthQuery(day)
        // from types each entry by its HealthType: the Steps totals surface as snapshot.steps with
        // data 25L, and types missing from the map read back as null.
        val snapshot = HealthSnapshot.from(mapOf(
            HealthType.Steps to HealthResult(HealthStatus.AVAILABLE, ActivityTotals(steps = 25), t0, query),
            HealthType.HeartRate to HealthResult(HealthStatus.NO_DATA, emptyList<HeartRateRecord>(), t0, query),
        ))
        assertEquals(25L, snapshot.steps!!.data)
        assertNull(snapshot.distanceMeters)
        assertEquals(emptyList<HeartRateRecord>(), snapshot.heartRate!!.data)
        assertNull(snapshot.sleep)
        assertThrows(IllegalArgumentException::class.java) {
            // A Sleep entry carrying ActivityTotals does not match Sleep's data shape, so from
            // throws.
            HealthSnapshot.from(mapOf(HealthType.Sleep to HealthResult(HealthStatus.AVAILABLE, ActivityTotals(), t0, query)))
        }
    }
}
