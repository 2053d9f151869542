/*
 * Example: an app using the DTrac SDK, run under Robolectric, which plays Android here. The host's
 * part (an app's merged manifest, the user's other apps and grants, the device) is set up first;
 * everything after `DtracSdk.create` is what an app writes. Run it with the README's command; it
 * prints what each call returned.
 */
package com.velmeto.dtrac.example

import android.Manifest
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.velmeto.dtrac.sdk.DtracSdk
import com.velmeto.dtrac.sdk.collection.SensorCollectionService
import com.velmeto.dtrac.sdk.collector.SleepSummaryPolicy
import com.velmeto.dtrac.sdk.health.HealthType
import com.velmeto.dtrac.sdk.health.MainSleepPolicy
import com.velmeto.dtrac.sdk.health.SleepBoundary
import com.velmeto.dtrac.sdk.health.SleepDateBasis
import com.velmeto.dtrac.sdk.stubs.healthconnect.InMemoryHealthConnect
import com.velmeto.dtrac.sdk.usage.attachProcessLifecycle
import com.velmeto.dtrac.sdk.usage.background
import com.velmeto.dtrac.sdk.usage.foreground
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/**
 * The Robolectric runner provides the Application, the main looper and the shadows that the host
 * steps below drive. Without it, none of the system services used here would exist.
 */
@RunWith(RobolectricTestRunner::class)
class DtracExample {
    /**
     * This one Application is shared by the host setup, the SDK and every shadow call, so the
     * permissions and sensors granted on it are the ones the SDK sees.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val zone = ZoneOffset.UTC
    /**
     * today is taken in UTC, the same zone given to every collector call, so the 07:00–08:00
     * records below fall on the day those calls read.
     */
    private val today = LocalDate.now(zone)

    /** Android's and the user's part. */
    private fun playTheHost() {
        // WorkManager is initialised before the SDK exists, so any work the SDK schedules lands in
        // this test instance. Its synchronous executor runs that work on the calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // This runs in the host part, before foreground() and appUsage.start(), which is the same
        // order DtracSdkTest uses.
        attachProcessLifecycle(app)
        // at(h) is h hours after today's UTC midnight. For example, at(-1) is 23:00 the previous
        // day and at(6) is 06:00 today.
        val at = { hours: Long -> today.atStartOfDay(zone).toInstant().plus(Duration.ofHours(hours)) }
        // The three stages run 23:00–02:00, 02:00–04:00 and 04:00–06:00 and meet end to end, so
        // they tile the session from at(-1) to at(6). summarizeSleep therefore finds complete
        // coverage and 7h asleep.
        val stages = listOf(
            SleepSessionRecord.Stage(at(-1), at(2), SleepSessionRecord.STAGE_TYPE_LIGHT),
            SleepSessionRecord.Stage(at(2), at(4), SleepSessionRecord.STAGE_TYPE_DEEP),
            SleepSessionRecord.Stage(at(4), at(6), SleepSessionRecord.STAGE_TYPE_REM),
        )
        // Records written by the user's health app, which the default collector reads.
        InMemoryHealthConnect.insertAs(
            "com.sec.android.app.shealth",
            SleepSessionRecord(at(-1), null, at(6), null, Metadata.manualEntry(), null, null, stages),
            StepsRecord(at(7), null, at(8), null, 4_200, Metadata.manualEntry()),
            HeartRateRecord(at(7), null, at(8), null, listOf(HeartRateRecord.Sample(at(7), 72), HeartRateRecord.Sample(at(8), 96)), Metadata.manualEntry()),
            ExerciseSessionRecord(at(7), null, at(8), null, Metadata.manualEntry(), ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, "Morning run", null, exerciseRoute = null),
        )
        // The user grants what the app asks for.
        InMemoryHealthConnect.makeFeaturesAvailable(HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND)
        // This grants read permission for every HealthType except ActivityIntensity, plus the
        // background-read permission that matches the feature made available just above.
        InMemoryHealthConnect.grantPermissions(*HealthType.all.minus(HealthType.ActivityIntensity).map { it.getReadPermission() }.toTypedArray(),
            "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND")
        // Fine location is what the LOCATION sensor needs. Without it, requestSensorsStart would
        // report PERMISSION_REQUIRED.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Adding a light sensor makes getDefaultSensor(TYPE_LIGHT) return it later in run(), so
        // that event can be sent.
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT))
    }

    @Test
    fun run() {
        playTheHost()
        // activity is used twice: .get() is passed to requestSensorsStart, and background() ends
        // the foreground period near the end of run().
        val activity = foreground()

        val sdk = DtracSdk.create(app)
        sdk.appUsage.start()
        val collector = sdk.md4bdCollector()
        runBlocking {
            val snapshot = collector.readTodaySnapshot(zone)
            // Every field is read through ?., so a type that could not be read prints as null
            // instead of throwing.
            println("readTodaySnapshot: steps=${snapshot.steps?.data}, sleep sessions=${snapshot.sleep?.data?.size}, " +
                "heart rate=${snapshot.heartRate?.data?.flatMap { it.samples }?.map { it.beatsPerMinute }}")
            // The stages give 7h asleep. Over the 8h given here that is 25200 / 28800 × 100 = 87.5
            // percent. The run has no pause or rest segments, so it counts as the full 1h in one
            // session.
            val daily = collector.readDailySummary(
                SleepSummaryPolicy(SleepDateBasis.END_DATE, SleepBoundary.SLEEP_STAGES, MainSleepPolicy.LONGEST_SLEEP_TIME),
                mainSleepTimeInBed = Duration.ofHours(8), zone = zone, date = today,
            )
            println("readDailySummary: slept ${daily.sleep?.totalSleepTime}, efficiency ${daily.sleep?.sessions?.firstOrNull()?.summary?.efficiencyPercent}%, " +
                "exercise ${daily.activity.exerciseActiveTime} in ${daily.activity.exerciseSessionCount} session(s)")
            // The read covers two days, twice maxAge. The outcome depends on the clock: before
            // 07:00 UTC every heart-rate time is after now, and assessDataFreshness reports that
            // as UNKNOWN with FUTURE_TIMESTAMP.
            val fresh = collector.freshness(HealthType.HeartRate, Duration.ofDays(1))
            println("freshness(HeartRate, 1 day): ${fresh.status}, newest ${fresh.latestRecordTime}")

            // The consumer is called back from scheduled work, not from inside requestHealthStart.
            // The latch lets the await below block until one batch has arrived, for at most ten
            // seconds.
            val delivered = CountDownLatch(1)
            collector.setHealthConsumer { batch ->
                println("health consumer: batch of ${batch.results.size} types, steps=${batch.snapshot().steps?.data}")
                delivered.countDown()
            }
            println("requestHealthStart: ${collector.requestHealthStart().status}")
            delivered.await(10, TimeUnit.SECONDS) // WorkManager runs the first scheduled refresh
            // Phase and delivered count are read only after the latch, so they reflect the
            // delivered batch.
            println("health state: ${collector.healthState.value.phase}, delivered ${collector.healthDelivery.value.deliveredCount}")
        }

        // A count of two means one light sample and one location sample are expected.
        val samples = CountDownLatch(2)
        collector.setSensorConsumer { println("sensor consumer: $it"); samples.countDown() }
        // This only sends the service intent. Collection starts when the service is run on the
        // next line.
        println("requestSensorsStart: ${collector.requestSensorsStart(activity.get()).status}")
        // Android starts the foreground service from the intent the SDK sent.
        Robolectric.buildService(SensorCollectionService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val sensorManager = app.getSystemService(SensorManager::class.java)!!
        val light = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT)
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, floatArrayOf(320f)).build(), light)
        shadowOf(app.getSystemService(LocationManager::class.java))
            .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 37.56; longitude = 126.97; time = System.currentTimeMillis() })
        // Idling the main looper lets the listeners handle the events. The short await then gives
        // the consumer time to run, because samples are not delivered on the main looper. The loop
        // has no upper bound.
        while (samples.count > 0) { shadowOf(Looper.getMainLooper()).idle(); samples.await(10, TimeUnit.MILLISECONDS) }
        println("sensorSamples: ${collector.sensorSamples.value.keys}")
        collector.stopSensors()
        println("sensor state: ${collector.sensorState.value.phase} (${collector.sensorState.value.stopReason})")

        // The app is sent to the background before the snapshot, so the usage session begun at
        // foreground() can complete. The printed endReason shows how it ended.
        activity.background()
        println("appUsage: ${sdk.appUsage.snapshot().completedSessions.map { "${it.duration} ended ${it.endReason}" }}")
        // close runs on the test thread, which Robolectric treats as the main thread. DtracSdkTest
        // shows that close from another thread throws.
        sdk.close()
        println("closed")
    }
}
