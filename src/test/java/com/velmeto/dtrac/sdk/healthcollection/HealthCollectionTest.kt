/*
 * Drives background health collection from end to end. WorkManager runs in test mode with a
 * synchronous executor, DtracSdk supplies the collection client and collector, and
 * CollectionConfigStore is read directly to see what was saved. A start saves a schedule with a
 * token and enqueues a unique periodic work tagged with that token plus one-time refreshes. Each
 * run reads the configured types and passes a batch to the consumer. Tests poll work infos until
 * runs settle, then check the state, delivery and failure flows. Some build
 * HealthCollectionManager with substitute reader or WorkManager factories to force a race, read
 * failures or an enqueue failure.
 */
package com.velmeto.dtrac.sdk.healthcollection

import android.os.Looper
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.velmeto.dtrac.sdk.DtracSdk
import com.velmeto.dtrac.sdk.collection.CollectionFailureStage
import com.velmeto.dtrac.sdk.collector.CollectionStartStatus
import com.velmeto.dtrac.sdk.collector.DtracCollectionConfig
import com.velmeto.dtrac.sdk.collector.DtracCollector
import com.velmeto.dtrac.sdk.health.ActivityTotals
import com.velmeto.dtrac.sdk.health.HealthQuery
import com.velmeto.dtrac.sdk.health.HealthResult
import com.velmeto.dtrac.sdk.health.HealthStatus
import com.velmeto.dtrac.sdk.health.HealthType
import com.velmeto.dtrac.sdk.internal.BatchOutcome
import com.velmeto.dtrac.sdk.internal.CollectionConfigStore
import com.velmeto.dtrac.sdk.internal.HealthClientReader
import com.velmeto.dtrac.sdk.internal.HealthReader
import com.velmeto.dtrac.sdk.internal.SavedHealthSchedule
import com.velmeto.dtrac.sdk.stubs.healthconnect.InMemoryHealthConnect
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HealthCollectionTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set up before the sdk property below, since property initialisers run in declaration order;
     * SynchronousExecutor runs each worker on the thread that executes it.
     */
    private val work: WorkManager = run {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        WorkManager.getInstance(app)
    }
    private val sdk = DtracSdk.create(app)
    /**
     * Every collection test uses Steps and HeartRate, one totals type and one raw-records type.
     */
    private val config = HealthCollectionConfig(setOf(HealthType.Steps, HealthType.HeartRate))
    /**
     * Background-read permission: grantAll grants it, and one test revokes it to block a running
     * session.
     */
    private val background = "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND"
    private val store = CollectionConfigStore(app)
    /**
     * Captured once; records are placed minutes before it so they fall inside the lookback window
     * of a run started afterwards.
     */
    private val now = Instant.now()

    /**
     * Grants everything a start needs: the background-read feature plus read permissions for both
     * configured types and the background permission.
     */
    private fun grantAll() {
        InMemoryHealthConnect.makeFeaturesAvailable(HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND)
        InMemoryHealthConnect.grantPermissions(HealthType.Steps.getReadPermission(), HealthType.HeartRate.getReadPermission(), background)
    }

    /**
     * Polls for up to 10 s, idling the main looper on each pass so posted state updates run, and
     * fails with "timed out" once the deadline passes.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /**
     * The !! fails when no schedule is saved, so this can only be called after a start.
     */
    private fun token() = store.loadSchedule()!!.token
    /**
     * single() fails unless exactly one work exists under the unique periodic name.
     */
    private fun periodic() = work.getWorkInfosForUniqueWork("dtrac.health.periodic.v1").get().single()

    /** Waits until every one-time refresh under the session's tag satisfies done (finished by default). */
    private fun awaitRefreshes(count: Int, done: (WorkInfo) -> Boolean = { it.state.isFinished }): List<WorkInfo> {
        // The session token is also the tag on its works, so this must run after a start.
        val tag = token()
        lateinit var refreshes: List<WorkInfo>
        waitFor {
            // The periodic work shares the tag but carries periodicityInfo, so the null check
            // leaves only the one-time refreshes.
            refreshes = work.getWorkInfosByTag(tag).get().filter { it.periodicityInfo == null }
            refreshes.size == count && refreshes.all(done)
        }
        return refreshes
    }

    @Test
    fun startSchedulesWorkAndEachRunDeliversItsBatch() = runBlocking<Unit> {
        grantAll()
        InMemoryHealthConnect.insertAs("com.watch", StepsRecord(now.minusSeconds(600), null, now.minusSeconds(300), null, 42, Metadata.manualEntry()))
        val pulse = HeartRateRecord(now.minusSeconds(900), null, now.minusSeconds(800), null, listOf(HeartRateRecord.Sample(now.minusSeconds(850), 61)), Metadata.manualEntry())
        InMemoryHealthConnect.insertAs("com.watch", pulse)
        val client = sdk.healthCollection
        val batches = mutableListOf<HealthCollectionBatch>()
        client.setConsumer { batches += it }

        // A start returns AVAILABLE once scheduled: the periodic work waits ENQUEUED under the
        // token tag while an immediate refresh runs to SUCCEEDED.
        assertEquals(HealthStatus.AVAILABLE, client.start(config).status)
        val periodic = periodic()
        assertTrue(token() in periodic.tags)
        assertEquals(WorkInfo.State.ENQUEUED, periodic.state)
        assertEquals(WorkInfo.State.SUCCEEDED, awaitRefreshes(1).single().state)

        // After the first refresh, the state mirrors the saved schedule's attempt and completion
        // times.
        val state = client.state.value
        val saved = store.loadSchedule()!!
        assertEquals(HealthCollectionPhase.SCHEDULED, state.phase)
        assertEquals(config, state.config)
        assertEquals(saved.attemptedAt, state.lastAttemptAt)
        assertEquals(saved.completedAt, state.lastCompletedAt)
        val batch = state.lastBatch!!
        assertEquals(listOf(batch), batches)
        // Each batch asks for exactly config.lookback, ending at run time.
        assertEquals(config.lookback, Duration.between(batch.query.range.start, batch.query.range.end))
        // Steps arrive as totals (the one record gives steps = 42), while heart rate arrives as
        // the raw record inserted.
        assertEquals(ActivityTotals(steps = 42), batch.results.getValue(HealthType.Steps).data)
        assertEquals(listOf(pulse), batch.results.getValue(HealthType.HeartRate).data)
        assertEquals(1L, client.deliveryState.value.deliveredCount)

        // Marking the periodic delay as met makes it run once, so a second batch is delivered and
        // counted.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(periodic.id)
        waitFor { client.deliveryState.value.deliveredCount == 2L }
        assertEquals(2, batches.size)
    }

    @Test
    fun failingConsumerIsADeliveryFailureAndRetried() = runBlocking<Unit> {
        grantAll()
        val collector = sdk.collector(DtracCollectionConfig(health = config))
        // A throwing consumer must not lose the batch: the run records a HEALTH_DELIVERY failure
        // and asks WorkManager to retry.
        collector.setHealthConsumer { error("consumer broke") }
        assertEquals(HealthStatus.AVAILABLE, collector.startHealth().status)
        // The refresh counts as retried when it is back to ENQUEUED after exactly one attempt, not
        // finished.
        awaitRefreshes(1) { it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount == 1 }
        val failure = collector.healthFailure.value!!
        assertEquals(CollectionFailureStage.HEALTH_DELIVERY, failure.stage)
        assertEquals("consumer broke", failure.cause.message)
        assertEquals(HealthCollectionPhase.FAILED, collector.healthState.value.phase)
        // The count only grows when the consumer returns normally, so it stays 0.
        assertEquals(0L, collector.healthDelivery.value.deliveredCount)
        collector.stopHealth()
        assertEquals(HealthCollectionPhase.DISABLED, collector.healthState.value.phase)
        // With no session left after stopHealth, refreshHealth returns false and enqueues nothing.
        assertFalse(collector.refreshHealth())
    }

    @Test
    fun refreshStopAndCloseControlTheSession() = runBlocking<Unit> {
        val client = sdk.healthCollection
        // Before any start there is no session, so refresh returns false.
        assertFalse(client.refresh())
        grantAll()
        client.start(config)
        awaitRefreshes(1)

        // A run after the background permission was withdrawn blocks the session with that issue.
        InMemoryHealthConnect.revokePermissions(background)
        // The run that follows finds the background permission gone, puts the session in BLOCKED
        // and saves that issue too.
        assertTrue(client.refresh())
        awaitRefreshes(1) // the finished refresh gives way to the new one under the same name
        assertEquals(HealthCollectionPhase.BLOCKED, client.state.value.phase)
        assertEquals(HealthStatus.PERMISSION_REQUIRED, client.state.value.issue)
        assertEquals(HealthStatus.PERMISSION_REQUIRED, store.loadSchedule()!!.issue)

        // Id kept so the cancelled periodic work can be looked up after stop clears the schedule.
        val stopped = periodic().id
        client.stop()
        // stop resets the state: not enabled, DISABLED, with no config and no issue.
        client.state.value.let { assertEquals(listOf(false, HealthCollectionPhase.DISABLED, null, null), listOf(it.enabled, it.phase, it.config, it.issue)) }
        assertNull(store.loadSchedule())
        assertEquals(WorkInfo.State.CANCELLED, work.getWorkInfoById(stopped).get()!!.state)
        assertFalse(client.refresh())

        // Unlike close, stop is not final: granting again and starting schedules a new session.
        InMemoryHealthConnect.grantPermissions(background)
        client.start(config)
        awaitRefreshes(1)
        // close cancels the periodic work and disables the session for good, so a later start
        // returns CLOSED.
        client.close()
        assertEquals(HealthCollectionPhase.DISABLED, client.state.value.phase)
        assertEquals(WorkInfo.State.CANCELLED, periodic().state)
        assertFalse(client.refresh())
        assertEquals(HealthStatus.CLOSED, client.start(config).status)
    }

    @Test
    fun requestHealthStartReportsEachStatus() = runBlocking<Unit> {
        val collector = sdk.collector(DtracCollectionConfig(health = config))
        assertEquals(CollectionStartStatus.UNAVAILABLE, collector.requestHealthStart().status) // no background feature
        InMemoryHealthConnect.makeFeaturesAvailable(HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND)
        // Without grants, the result lists every missing permission (both read permissions and the
        // background one), and the session shows BLOCKED.
        val denied = collector.requestHealthStart()
        assertEquals(CollectionStartStatus.PERMISSION_REQUIRED, denied.status)
        assertEquals(setOf(HealthType.Steps.getReadPermission(), HealthType.HeartRate.getReadPermission(), background), denied.missingPermissions)
        assertEquals(HealthCollectionPhase.BLOCKED, collector.healthState.value.phase)
        // An unavailable SDK gives UNAVAILABLE; the status is set back at once so the later steps
        // see an available provider.
        InMemoryHealthConnect.sdkStatus = HealthConnectClient.SDK_UNAVAILABLE
        assertEquals(CollectionStartStatus.UNAVAILABLE, collector.requestHealthStart().status)
        InMemoryHealthConnect.sdkStatus = HealthConnectClient.SDK_AVAILABLE

        // connect-client 1.1.0 can't name ActivityIntensity's permission: the access check throws.
        InMemoryHealthConnect.makeFeaturesAvailable(7)
        val intensity = sdk.collector(DtracCollectionConfig(health = HealthCollectionConfig(setOf(HealthType.ActivityIntensity))))
        val failed = intensity.requestHealthStart()
        assertEquals(CollectionStartStatus.FAILED, failed.status)
        assertTrue(failed.cause is IllegalArgumentException)

        grantAll()
        // A stop while access is being asked supersedes the request: nothing is scheduled.
        lateinit var racing: HealthCollectionClient
        // The reader delegates everything to the real one and only hooks requestPermissions,
        // calling racing.stop() right after the real request returns. racing is lateinit because
        // the client is built after the manager whose factory uses it.
        val manager = HealthCollectionManager(app, readerFactory = {
            val real = HealthClientReader(app)
            object : HealthReader by real {
                override suspend fun requestPermissions(types: Set<HealthType<*>>) = real.requestPermissions(types).also { racing.stop() }
            }
        })
        racing = HealthCollectionClient(manager)
        // The collector is built directly with the SDK's own health and sensor clients but the
        // racing health client. The stop wins: CLOSED with isSuperseded, and no session is left.
        val superseded = DtracCollector(sdk.health, racing, sdk.sensorCollection, DtracCollectionConfig(health = config)).requestHealthStart()
        assertEquals(CollectionStartStatus.CLOSED, superseded.status)
        assertTrue(superseded.isSuperseded)
        assertNull(manager.session)

        // A schedule that can't be enqueued is rolled back: FAILED with its cause, nothing saved.
        val broken = HealthCollectionManager(app, workManagerProvider = { error("no WorkManager") })
        val rolledBack = DtracCollector(sdk.health, HealthCollectionClient(broken), sdk.sensorCollection, DtracCollectionConfig(health = config)).requestHealthStart()
        assertEquals(CollectionStartStatus.FAILED, rolledBack.status)
        assertEquals("no WorkManager", rolledBack.cause!!.message)
        assertEquals(CollectionFailureStage.HEALTH_START, broken.failure.value!!.stage)
        // A failed start leaves every other field at its default value.
        assertEquals(HealthCollectionState(phase = HealthCollectionPhase.FAILED, issue = HealthStatus.FAILED), broken.state.value)
        assertNull(broken.session)
        assertNull(store.loadSchedule())

        // The original collector, now with every grant and feature, is accepted.
        assertEquals(CollectionStartStatus.ACCEPTED, collector.requestHealthStart().status)
        awaitRefreshes(1)
        // After sdk.close the result is CLOSED but not superseded, which tells closing apart from
        // a stop racing a request.
        sdk.close()
        val closed = collector.requestHealthStart()
        assertEquals(CollectionStartStatus.CLOSED, closed.status)
        assertFalse(closed.isSuperseded)
    }

    @Test
    fun restoredScheduleRunsByItsRulesAndBadStoresLoadAsNone() = runBlocking<Unit> {
        grantAll()
        // Attempted an hour ago and completed 5 s later; saved before the manager exists, so the
        // manager's initial state is restored from it.
        val attempted = now.minusSeconds(3600)
        store.saveSchedule(SavedHealthSchedule("t1", config, attempted, attempted.plusSeconds(5), HealthStatus.PERMISSION_REQUIRED))
        val phases = mutableListOf<HealthCollectionPhase>()
        lateinit var manager: HealthCollectionManager
        // lateinit because the reader override reads manager.state and so must reference the
        // manager being built.
        manager = HealthCollectionManager(app, readerFactory = {
            val real = HealthClientReader(app)
            object : HealthReader by real {
                // Records the phase seen at each read. Heart rate always comes back FAILED with a
                // cause, while other types go to the real reader.
                override suspend fun read(type: HealthType<*>, query: HealthQuery): HealthResult<*> {
                    phases += manager.state.value.phase
                    if (type != HealthType.HeartRate) return real.read(type, query)
                    return HealthResult<Unit>(HealthStatus.FAILED, readAt = now, query = query, cause = IllegalStateException("hr"))
                }
            }
        })
        // The restored state carries the saved config, times and issue, with enabled set and phase
        // SCHEDULED.
        assertEquals(HealthCollectionState(true, HealthCollectionPhase.SCHEDULED, config, attempted, attempted.plusSeconds(5), issue = HealthStatus.PERMISSION_REQUIRED), manager.state.value)

        // A token other than the saved "t1" is skipped without reading anything, so phases gains
        // entries only from the "t1" run.
        assertEquals(BatchOutcome.SKIPPED, manager.runCollection("old"))
        // One FAILED type makes the run ask for a retry; both reads happen in READING, and the
        // phase returns to SCHEDULED afterwards.
        assertEquals(BatchOutcome.RETRY, manager.runCollection("t1"))
        assertEquals(listOf(HealthCollectionPhase.READING, HealthCollectionPhase.READING), phases)
        assertEquals(HealthCollectionPhase.SCHEDULED, manager.state.value.phase)
        // The saved issue moves from PERMISSION_REQUIRED to FAILED, and the failure stage is
        // HEALTH_READ.
        assertEquals(HealthStatus.FAILED, store.loadSchedule()!!.issue)
        assertEquals(CollectionFailureStage.HEALTH_READ, manager.failure.value!!.stage)
        // The batch is still kept with the results that did come back; steps is NO_DATA because
        // this test inserts no records.
        assertEquals(HealthStatus.NO_DATA, manager.state.value.lastBatch!!.results.getValue(HealthType.Steps).status)

        // The schedule is stored as JSON under the "schedule" key of the store's prefs.
        val json = store.prefs.getString("schedule", null)!!
        // Two corruptions, an unknown type name and a different schema number, each make the
        // schedule load as none, and a new manager starts from the default state.
        for (bad in listOf(json.replace("heart_rate", "pulse"), json.replace("\"schema\":1", "\"schema\":2"))) {
            // commit writes at once, so the next loadSchedule sees the corrupted value.
            store.prefs.edit().putString("schedule", bad).commit()
            assertNull(store.loadSchedule())
            assertEquals(HealthCollectionState(), HealthCollectionManager(app).state.value)
        }
    }
}
