/*
 * Tests sensor collection the way an app and Android interact. The client sends a service intent,
 * and each test plays Android by building SensorCollectionService from that intent. It then pushes
 * shadow sensor and location events and checks phase, stop reason, per-sensor failures and
 * delivered samples. Each test has its own SDK.
 */
package com.velmeto.dtrac.sdk.collection

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.READ_PHONE_STATE
import android.app.PendingIntent
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.Looper.getMainLooper
import androidx.activity.ComponentActivity
import com.velmeto.dtrac.sdk.DtracSdk
import com.velmeto.dtrac.sdk.collection.CollectionSensor.ACCELEROMETER
import com.velmeto.dtrac.sdk.collection.CollectionSensor.LIGHT
import com.velmeto.dtrac.sdk.collection.CollectionSensor.LOCATION
import com.velmeto.dtrac.sdk.collection.CollectionSensor.TELEPHONY
import com.velmeto.dtrac.sdk.collection.CollectionSensor.TELEPHONY_CALL
import com.velmeto.dtrac.sdk.collector.CollectionStartStatus
import com.velmeto.dtrac.sdk.collector.DtracCollectionConfig
import com.velmeto.dtrac.sdk.sensor.SensorFailure
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class SensorCollectionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sdk = DtracSdk.create(app)
    private val client = sdk.sensorCollection
    /**
     * setup() takes the activity through its lifecycle, so it can be passed to start and recover.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val sensorManager = shadowOf(app.getSystemService(SensorManager::class.java))
    /**
     * These sensors are not registered until a test calls addSensor. Leaving LIGHT out is how a
     * test makes it UNAVAILABLE.
     */
    private val light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT)
    private val accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)

    /**
     * idle runs queued main-looper tasks. send and runService call it so that state updates posted
     * to the main thread land before the asserts.
     */
    private fun idle() = shadowOf(getMainLooper()).idle()

    @After
    fun closeSdk() = sdk.close() // the active collection is process-wide

    /** Plays Android: takes the intent the client started and runs the service from it. */
    private fun runService(): ServiceController<SensorCollectionService> =
        Robolectric.buildService(SensorCollectionService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).also { idle() }

    private fun send(sensor: Sensor, vararg values: Float) {
        sensorManager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor)
        idle()
    }

    /**
     * Polls up to 400 times with 5 ms sleeps, idling between polls, then throws AssertionError. It
     * is used where delivery happens off the main looper.
     */
    private fun awaitUntil(done: () -> Boolean) {
        repeat(400) { idle(); if (done()) return; Thread.sleep(5) }
        throw AssertionError("condition not reached")
    }

    private fun phaseAndReason() = client.state.value.let { it.phase to it.stopReason }

    @Test
    fun collectorStartRunsForegroundServiceAndSamplesReachEveryView() {
        // Location is granted and the light sensor added, so both selected sensors are ready.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        sensorManager.addSensor(light)
        val collector = sdk.collector(DtracCollectionConfig(sensors = SensorCollectionConfig(setOf(LIGHT, LOCATION))))
        val delivered = CopyOnWriteArrayList<Pair<SensorSampleEvent, Boolean>>()
        collector.setSensorConsumer { delivered += it to (Looper.myLooper() == getMainLooper()) }
        collector.startSensors(activity)
        // The phase stays STARTING until the service is run from the sent intent.
        assertEquals(CollectionPhase.STARTING, collector.sensorState.value.phase)
        val service = runService().get()
        // The foreground notification has exactly one action, and its PendingIntent targets a
        // service. The stop test fires that intent.
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("수집 중단", notification.actions.single().title)
        assertTrue(shadowOf(notification.actions.single().actionIntent).isServiceIntent)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION or ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, service.foregroundServiceType)
        // The wake lock is held with the config's default keepCpuAwake. The stop test turns that
        // off.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals(CollectionPhase.RUNNING, collector.sensorState.value.phase)

        send(light, 42f)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 1.5; longitude = 2.5 },
        )
        awaitUntil { delivered.size == 2 }
        val sensors = collector.sensorState.value.sensors
        assertEquals(42f, sensors.getValue(LIGHT).light!!.lux)
        assertEquals(2.5, sensors.getValue(LOCATION).location!!.longitude, 0.0)
        // One event each gives one count per sensor.
        assertEquals(listOf(1L, 1L), sensors.values.map { it.count })
        assertEquals(setOf(LIGHT, LOCATION), collector.sensorSamples.value.keys)
        // The consumer and sensorSamples see the same sample objects.
        assertEquals(collector.sensorSamples.value.values.toSet(), delivered.map { it.first }.toSet())
        // Both flags are false, so the consumer was never called on the main looper.
        assertEquals(listOf(false, false), delivered.map { it.second })
        // deliveredCount can lag behind the consumer call, so it is awaited separately.
        awaitUntil { collector.sensorDelivery.value.deliveredCount == 2L }
        assertTrue(collector.sensorDelivery.value.consumerRegistered)
    }

    @Test
    fun missingPermissionsAndForeignSelectionsAreRefused() {
        val collector = sdk.collector(
            DtracCollectionConfig(sensors = SensorCollectionConfig(setOf(LOCATION, TELEPHONY_CALL, LIGHT))),
        )
        // LIGHT needs no permission. Only LOCATION and TELEPHONY_CALL add to the set.
        assertEquals(setOf(ACCESS_FINE_LOCATION, READ_PHONE_STATE), collector.sensorPermissions())
        // With an explicit selection, startSensors throws SecurityException naming the missing
        // permission. requestSensorsStart returns PERMISSION_REQUIRED instead.
        val error = assertThrows(SecurityException::class.java) { collector.startSensors(activity, setOf(LIGHT, LOCATION)) }
        assertTrue(error.message!!.contains(ACCESS_FINE_LOCATION))
        val result = collector.requestSensorsStart(activity)
        assertEquals(CollectionStartStatus.PERMISSION_REQUIRED, result.status)
        assertEquals(setOf(ACCESS_FINE_LOCATION, READ_PHONE_STATE), result.missingPermissions)
        // ACCELEROMETER is not in this collector's config, so selecting it is an argument error
        // rather than a permission one.
        assertThrows(IllegalArgumentException::class.java) { collector.startSensors(activity, setOf(ACCELEROMETER)) }
        // None of the refusals moved the phase off IDLE.
        assertEquals(CollectionPhase.IDLE, collector.sensorState.value.phase)
    }

    @Test
    fun secondStartIsRefusedAndStopNotificationOrDestroyEndTheRun() {
        sensorManager.addSensor(accel)
        val config = SensorCollectionConfig(setOf(ACCELEROMETER), keepCpuAwake = false)
        client.start(activity, config)
        val first = runService()
        // A second start while a run is active throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { client.start(activity, config) }
        client.stop()
        assertEquals(CollectionPhase.STOPPED to CollectionStopReason.USER, phaseAndReason())
        // stop makes the service stop itself and leave the foreground.
        assertTrue(shadowOf(first.get()).isStoppedBySelf && shadowOf(first.get()).isForegroundStopped)
        first.destroy()

        client.start(activity, config)
        val second = runService()
        val stop: PendingIntent = shadowOf(second.get()).lastForegroundNotification.actions.single().actionIntent
        // The stop action's saved intent is delivered as a second start command with start id 2.
        // It ends the run with USER, just like stop().
        second.withIntent(shadowOf(stop).savedIntent).startCommand(0, 2)
        assertEquals(CollectionPhase.STOPPED to CollectionStopReason.USER, phaseAndReason())
        second.destroy()

        client.start(activity, config)
        // Destroying the service without a stop ends the run as FAILED with SERVICE_DESTROYED.
        runService().destroy()
        assertEquals(CollectionPhase.FAILED to CollectionStopReason.SERVICE_DESTROYED, phaseAndReason())
    }

    @Test
    fun failedSensorsAreRecordedAllFailingStopsAndRecoverRestartsReadyOnes() {
        // Only the accelerometer is present, so LIGHT fails at SENSOR_READ as UNAVAILABLE. The run
        // stays RUNNING because one sensor still works.
        sensorManager.addSensor(accel)
        val config = SensorCollectionConfig(setOf(LIGHT, ACCELEROMETER))
        client.start(activity, config)
        runService()
        assertEquals(SensorFailure.UNAVAILABLE, client.state.value.sensors.getValue(LIGHT).failure)
        assertEquals(LIGHT to CollectionFailureStage.SENSOR_READ, client.lastFailure.value!!.let { it.sensor to it.stage })
        send(accel, 0f, 0f, 9.8f)
        assertEquals(CollectionPhase.RUNNING, client.state.value.phase)
        assertEquals(1L to 9.8f, client.state.value.sensors.getValue(ACCELEROMETER).let { it.count to it.acceleration!!.z })

        sensorManager.addSensor(light)
        // recover restarts only the sensor that failed and is now ready. It does so inside the
        // running service.
        assertEquals(setOf(LIGHT), client.recover(activity).restarted)
        idle()
        send(light, 7f)
        assertEquals(7f, client.state.value.sensors.getValue(LIGHT).light!!.lux)
        client.stop()

        sensorManager.removeSensor(light)
        sensorManager.removeSensor(accel)
        client.start(activity, config)
        runService()
        // With both sensors removed, every selected sensor fails, so the run ends as FAILED with
        // ALL_SENSORS_FAILED.
        assertEquals(CollectionPhase.FAILED to CollectionStopReason.ALL_SENSORS_FAILED, phaseAndReason())
        sensorManager.addSensor(light)
        sensorManager.addSensor(accel)
        val recovered = client.recover(activity)
        // After all sensors have failed, recover restarts both and reports that start is not
        // required. A fresh service must still be run from the next intent before the phase
        // returns to RUNNING.
        assertEquals(config.sensors to false, recovered.restarted to recovered.requiresStart)
        runService()
        assertEquals(CollectionPhase.RUNNING, client.state.value.phase)
    }

    @Test
    fun inspectReportsEachSensorsReadinessAndCollecting() {
        sensorManager.addSensor(accel)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        val config = SensorCollectionConfig(setOf(LIGHT, ACCELEROMETER, LOCATION, TELEPHONY))
        // statuses() inspects again on each call, so results follow the current grants and
        // provider state.
        fun statuses() = client.inspect(config).mapValues { it.value.status }
        assertEquals(SensorReadinessStatus.PERMISSION_REQUIRED, statuses()[LOCATION])
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // Disabling the GPS provider turns LOCATION from PERMISSION_REQUIRED into
        // PROVIDER_DISABLED.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        assertEquals(
            mapOf(
                LIGHT to SensorReadinessStatus.UNAVAILABLE, ACCELEROMETER to SensorReadinessStatus.READY,
                LOCATION to SensorReadinessStatus.PROVIDER_DISABLED, TELEPHONY to SensorReadinessStatus.UNAVAILABLE,
            ),
            statuses(),
        )
        client.start(activity, SensorCollectionConfig(setOf(ACCELEROMETER)))
        runService()
        // collecting is true only for sensors in the active run.
        assertTrue(client.inspect(config).getValue(ACCELEROMETER).collecting)
        sdk.close()
        // After close, every sensor reports CLOSED, whatever its earlier readiness.
        assertEquals(setOf(SensorReadinessStatus.CLOSED), statuses().values.toSet())
    }

    @Test
    fun throwingConsumerFailsDeliveryAndCloseEndsForGood() {
        sensorManager.addSensor(accel)
        // This consumer throws on every sample.
        client.setConsumer { error("consumer down") }
        client.start(activity, SensorCollectionConfig(setOf(ACCELEROMETER)))
        runService()
        send(accel, 1f, 1f, 1f)
        awaitUntil { client.lastFailure.value != null }
        assertEquals(CollectionFailureStage.SENSOR_DELIVERY, client.lastFailure.value!!.stage)
        assertEquals(SensorFailure.DELIVERY_FAILED, client.state.value.sensors.getValue(ACCELEROMETER).failure)
        // The only sensor failed at delivery, so the whole run counts as ALL_SENSORS_FAILED.
        assertEquals(CollectionPhase.FAILED to CollectionStopReason.ALL_SENSORS_FAILED, phaseAndReason())

        // Clearing the consumer keeps the next run from failing the same way.
        client.setConsumer(null)
        client.start(activity, SensorCollectionConfig(setOf(ACCELEROMETER)))
        runService()
        sdk.close()
        assertEquals(CollectionPhase.STOPPED to CollectionStopReason.SDK_CLOSED, phaseAndReason())
        // After close, start throws, recover reports that a start is required, and a newly made
        // collector's requestSensorsStart returns CLOSED.
        assertThrows(IllegalStateException::class.java) { client.start(activity, SensorCollectionConfig(setOf(ACCELEROMETER))) }
        assertTrue(client.recover(activity).requiresStart)
        assertEquals(
            CollectionStartStatus.CLOSED,
            sdk.collector(DtracCollectionConfig(sensors = SensorCollectionConfig(setOf(ACCELEROMETER)))).requestSensorsStart(activity).status,
        )
    }
}
