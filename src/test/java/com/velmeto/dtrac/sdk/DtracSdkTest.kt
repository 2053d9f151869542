/*
 * Checks the SDK's lifecycle as a whole. Closing stops sensor collection with SDK_CLOSED, disables
 * health collection and ends usage sessions. After close, status-returning calls report CLOSED
 * while setConsumer and appUsage.start throw. create and close refuse any thread but the main one,
 * and out-of-range usage-session caps are refused.
 */
package com.velmeto.dtrac.sdk

import android.app.Application
import com.velmeto.dtrac.sdk.collection.CollectionPhase
import com.velmeto.dtrac.sdk.collection.CollectionSensor
import com.velmeto.dtrac.sdk.collection.CollectionStopReason
import com.velmeto.dtrac.sdk.collection.SensorCollectionConfig
import com.velmeto.dtrac.sdk.health.HealthStatus
import com.velmeto.dtrac.sdk.health.HealthType
import com.velmeto.dtrac.sdk.healthcollection.HealthCollectionConfig
import com.velmeto.dtrac.sdk.healthcollection.HealthCollectionPhase
import com.velmeto.dtrac.sdk.usage.UsageEndReason
import com.velmeto.dtrac.sdk.usage.attachProcessLifecycle
import com.velmeto.dtrac.sdk.usage.background
import com.velmeto.dtrac.sdk.usage.foreground
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DtracSdkTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun createBuildsEveryClientAndCloseEndsThem() {
        // The process lifecycle is attached before create and foreground(), so the usage session
        // started below has a foreground to track.
        attachProcessLifecycle(app)
        val sdk = DtracSdk.create(app)
        assertNotNull(sdk.md4bdCollector())
        val activity = foreground()
        // A SCREEN_STATE collection is started so that close has a running collection to stop.
        sdk.sensorCollection.start(activity.get(), SensorCollectionConfig(setOf(CollectionSensor.SCREEN_STATE)))
        sdk.healthCollection.setConsumer {}
        sdk.appUsage.start()
        // close comes before background(), so the session begun by appUsage.start ends with
        // SDK_CLOSED rather than by going to the background.
        sdk.close()
        activity.background()
        assertEquals(CollectionPhase.STOPPED to CollectionStopReason.SDK_CLOSED, sdk.sensorCollection.state.value.let { it.phase to it.stopReason })
        assertEquals(HealthCollectionPhase.DISABLED, sdk.healthCollection.state.value.phase)
        assertFalse(sdk.healthCollection.deliveryState.value.consumerRegistered)
        assertEquals(listOf(UsageEndReason.SDK_CLOSED), sdk.appUsage.drainCompleted().map { it.endReason })
        runBlocking {
            // After close, inspect and start return a CLOSED status. setConsumer and
            // appUsage.start throw IllegalStateException instead, as the lines below check.
            assertEquals(HealthStatus.CLOSED, sdk.health.inspect(setOf(HealthType.Steps)).status)
            assertEquals(HealthStatus.CLOSED, sdk.healthCollection.start(HealthCollectionConfig(setOf(HealthType.Steps))).status)
        }
        assertThrows(IllegalStateException::class.java) { sdk.healthCollection.setConsumer {} }
        assertThrows(IllegalStateException::class.java) { sdk.appUsage.start() }
    }

    @Test
    fun createAndCloseRefuseToRunOffTheMainThread() {
        val sdk = DtracSdk.create(app)
        val failures = mutableListOf<Throwable?>()
        // The worker thread is not the main thread, so both create and close run where they are
        // refused.
        thread {
            failures += runCatching { DtracSdk.create(app) }.exceptionOrNull()
            failures += runCatching { sdk.close() }.exceptionOrNull()
        }.join()
        assertEquals(listOf(IllegalStateException::class, IllegalStateException::class), failures.map { it!!::class })
        // The refused close left every client open.
        sdk.appUsage.start()
        sdk.close()
    }

    @Test
    fun maxUsageSessionsOutsideRangeIsRefused() {
        // 0 and 10_001 are both refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { DtracSdk.create(app, 0) }
        assertThrows(IllegalArgumentException::class.java) { DtracSdk.create(app, 10_001) }
    }
}
