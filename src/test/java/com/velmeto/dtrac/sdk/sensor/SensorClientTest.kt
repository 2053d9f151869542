/*
 * Checks the sensor flows from DtracSdk.sensors against Robolectric shadows of the sensor,
 * location, battery, screen and telephony services. Each flow is collected by Recorder on the main
 * looper. Shadows then push events and the looper is idled so callbacks run. The test checks
 * either the mapped samples or the SensorFailure reason carried by the SensorCollectionException
 * that ended the flow. The last two tests show that cancelling releases listeners and receivers,
 * and that close ends live flows with CLOSED and refuses new ones.
 */
package com.velmeto.dtrac.sdk.sensor

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.READ_PHONE_STATE
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Looper.getMainLooper
import android.os.SystemClock
import android.telephony.SignalStrength
import android.telephony.TelephonyManager
import com.velmeto.dtrac.sdk.DtracSdk
import java.time.Duration
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSubscriptionManager
import org.robolectric.shadows.ShadowTelephonyManager

/** Collects a flow on the main looper, keeping its items and the failure reason that ended it. */
private class Recorder<T>(flow: Flow<T>) {
    /**
     * Samples in arrival order; only filled while the looper is idled.
     */
    val items = mutableListOf<T>()
    /**
     * Stays null while the flow is live or if it ended without a SensorCollectionException.
     */
    var failure: SensorFailure? = null
    /**
     * Dispatchers.Main.immediate starts collecting at once, and the idle() after launch lets
     * registration and early failures run, so failure is already set when the constructor returns.
     * Exceptions other than SensorCollectionException are not caught here.
     */
    val job: Job = CoroutineScope(Dispatchers.Main.immediate).launch {
        try {
            flow.collect { items += it }
        } catch (e: SensorCollectionException) {
            failure = e.reason
        }
    }.also { shadowOf(getMainLooper()).idle() }
}

@RunWith(RobolectricTestRunner::class)
class SensorClientTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sdk = DtracSdk.create(app)
    /**
     * Shadow of the sensor manager, used to add sensors, push events and inspect listeners.
     */
    private val sensorManager = shadowOf(app.getSystemService(SensorManager::class.java))
    private fun idle() = shadowOf(getMainLooper()).idle()

    /**
     * Runs after every test so flows and registrations from one test do not outlive it.
     */
    @After
    fun closeSdk() = sdk.close()

    @Test
    fun lightAndAccelerometerMapEventsAndReportMissingOrRefusedSensors() {
        // No light sensor has been added yet, so the flow ends with UNAVAILABLE.
        assertEquals(SensorFailure.UNAVAILABLE, Recorder(sdk.sensors.light()).failure)
        val light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT)
        val accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        sensorManager.addSensor(light)
        sensorManager.addSensor(accel)
        val lux = Recorder(sdk.sensors.light())
        val motion = Recorder(sdk.sensors.accelerometer())
        // Sensor timestamps are elapsed-realtime nanoseconds; setting the event 2,000,000,000 ns
        // in the past makes measuredAt 2 s before receivedAt.
        val at = SystemClock.elapsedRealtimeNanos() - 2_000_000_000L
        sensorManager.sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(light).setValues(floatArrayOf(120f)).setAccuracy(2).setTimestamp(at).build(), light,
        )
        sensorManager.sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(accel).setValues(floatArrayOf(1f, 2f, 9.8f)).setAccuracy(3).setTimestamp(at).build(), accel,
        )
        idle()
        val sample = lux.items.single()
        // Lux comes from values[0] and the event accuracy 2 carries through unchanged.
        assertEquals(listOf(120f, 2f), listOf(sample.lux, sample.accuracy.toFloat()))
        assertEquals(Duration.ofSeconds(2), Duration.between(sample.measuredAt, sample.receivedAt))
        assertEquals(listOf(1f, 2f, 9.8f, 3f), motion.items.single().let { listOf(it.x, it.y, it.z, it.accuracy.toFloat()) })
        // When listener registration fails, the flow ends with REGISTRATION_FAILED rather than
        // UNAVAILABLE.
        sensorManager.setForceListenersToFail(true)
        assertEquals(SensorFailure.REGISTRATION_FAILED, Recorder(sdk.sensors.light()).failure)
    }

    @Test
    fun locationNeedsGrantKnownEnabledProviderAndEndsWhenDisabled() {
        val shadowApp = shadowOf(app)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        // With no location permission at all, the flow ends with PERMISSION_REQUIRED.
        assertEquals(SensorFailure.PERMISSION_REQUIRED, Recorder(sdk.sensors.location()).failure)
        shadowApp.grantPermissions(ACCESS_COARSE_LOCATION)
        // Coarse permission alone is not enough for the GPS provider.
        assertEquals(SensorFailure.PERMISSION_REQUIRED, Recorder(sdk.sensors.location(LocationProvider.GPS)).failure)
        shadowApp.grantPermissions(ACCESS_FINE_LOCATION)
        // With fine permission but GPS switched off, the default location() call ends with
        // PROVIDER_DISABLED.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        assertEquals(SensorFailure.PROVIDER_DISABLED, Recorder(sdk.sensors.location()).failure)
        // A provider that is missing, not merely disabled, gives UNAVAILABLE.
        locations.removeProvider(LocationManager.NETWORK_PROVIDER)
        assertEquals(SensorFailure.UNAVAILABLE, Recorder(sdk.sensors.location(LocationProvider.NETWORK)).failure)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // GPS is enabled again, so this collection stays live and receives the simulated fix.
        val fixes = Recorder(sdk.sensors.location(minTimeMillis = 1_000))
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 37.5; longitude = 127.0; accuracy = 5f; time = 1_700_000_000_000L
        })
        idle()
        val fix = fixes.items.single()
        // Coordinates and accuracy are copied from the Location, and measuredAt comes from its
        // time in epoch millis.
        assertEquals(listOf(37.5, 127.0, 5.0, 1_700_000_000_000.0), listOf(fix.latitude, fix.longitude, fix.accuracyMeters!!.toDouble(), fix.measuredAt.toEpochMilli().toDouble()))
        assertEquals(LocationManager.GPS_PROVIDER, fix.provider)
        // Disabling the provider mid-collection ends the live flow with PROVIDER_DISABLED.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        idle()
        assertEquals(SensorFailure.PROVIDER_DISABLED, fixes.failure)
    }

    @Test
    fun screenStateEmitsInitialBroadcastsAndSnapshotsWithBattery() {
        // The sticky battery broadcast has level 3 of scale 4, which the first item reports as 3 /
        // 4 = 75 percent.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 3).putExtra(BatteryManager.EXTRA_SCALE, 4)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
        // The flow first emits INITIAL from the current state, then one item per broadcast, and
        // idling 60 s reaches one 60,000 ms snapshot.
        val screen = Recorder(sdk.sensors.screenState(snapshotIntervalMillis = 60_000))
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        idle()
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertEquals(
            listOf(ScreenStateEvent.INITIAL, ScreenStateEvent.SCREEN_OFF, ScreenStateEvent.USER_PRESENT, ScreenStateEvent.SNAPSHOT),
            screen.items.map { it.event },
        )
        assertEquals(75f, screen.items.first().batteryPercent)
        // The last item is the SNAPSHOT, which also carries the charging status.
        assertEquals(BatteryManager.BATTERY_STATUS_CHARGING, screen.items.last().batteryStatus)
    }

    @Test
    fun telephonyFollowsDefaultSubscriptionAndCallTrackerReportsFinishedCalls() {
        // The telephony feature is switched on and default subscription 7 is mapped to this
        // manager, so the signal sample reports subscription 7.
        shadowOf(app.packageManager).setSystemFeature("android.hardware.telephony", true)
        val telephony = app.getSystemService(TelephonyManager::class.java)
        ShadowSubscriptionManager.setDefaultSubscriptionId(7)
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(7, telephony)
        // Without READ_PHONE_STATE, callState ends with PERMISSION_REQUIRED.
        shadowOf(app).denyPermissions(READ_PHONE_STATE)
        assertEquals(SensorFailure.PERMISSION_REQUIRED, Recorder(sdk.sensors.callState()).failure)
        shadowOf(app).grantPermissions(READ_PHONE_STATE)
        val calls = Recorder(sdk.sensors.callState())
        val signal = Recorder(sdk.sensors.telephonySignal())
        val phone: ShadowTelephonyManager = shadowOf(telephony)
        // A default SignalStrength gives level 0.
        phone.setSignalStrength(SignalStrength())
        // Ringing then off-hook marks an incoming answered call. SystemClock.sleep moves
        // Robolectric's clock forward 30 s, which becomes the off-hook duration when IDLE follows.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING)
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        SystemClock.sleep(30_000)
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE)
        // Ringing, off-hook, ringing again, then idle is an unclear sequence, so the second
        // completed call has outcome UNKNOWN and no duration.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING)
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING)
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE)
        idle()
        assertEquals(7 to 0, signal.items.single().let { it.subscriptionId to it.level })
        val samples = calls.items
        // Only the first sample, taken at subscription, is marked initial.
        assertEquals(listOf(true, false), samples.take(2).map { it.isInitial })
        // Samples without a finished call carry null and are dropped; the first two finished calls
        // are taken in order.
        val (answered, ambiguous) = samples.mapNotNull { it.completedCall }
        assertEquals(CallDirection.INCOMING, answered.direction)
        assertEquals(Duration.ofSeconds(30), answered.observedOffHookDuration)
        assertEquals(CallOutcome.OFFHOOK_ENDED, answered.outcome)
        assertEquals(CallOutcome.UNKNOWN, ambiguous.outcome)
        assertNull(ambiguous.observedOffHookDuration)
    }

    @Test
    fun cancellingCollectorsEndsThemAsCancelledAndReleasesListeners() {
        sensorManager.addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT))
        val reported = mutableListOf<Throwable>()
        // The handler would collect any uncaught exception; a clean cancel must report none.
        val scope = CoroutineScope(Dispatchers.Main.immediate + CoroutineExceptionHandler { _, e -> reported += e })
        val light = scope.launch { sdk.sensors.light().collect {} }
        val screen = scope.launch { sdk.sensors.screenState().collect {} }
        idle()
        light.cancel()
        screen.cancel()
        idle()
        assertTrue(light.isCancelled && screen.isCancelled)
        assertEquals(emptyList<Throwable>(), reported)
        // Cancelling must unregister the sensor listener and the screen broadcast receiver.
        assertTrue(sensorManager.listeners.isEmpty())
        assertEquals(false, shadowOf(app).hasReceiverForIntent(Intent(Intent.ACTION_SCREEN_OFF)))
    }

    @Test
    fun closeEndsLiveFlowsWithClosedAndRefusesLaterCollections() {
        sensorManager.addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT))
        val light = Recorder(sdk.sensors.light())
        val screen = Recorder(sdk.sensors.screenState())
        // close ends both live flows with CLOSED, and flows collected afterwards end with CLOSED
        // too.
        sdk.sensors.close()
        idle()
        assertEquals(listOf(SensorFailure.CLOSED, SensorFailure.CLOSED), listOf(light.failure, screen.failure))
        assertEquals(SensorFailure.CLOSED, Recorder(sdk.sensors.light()).failure)
        assertEquals(SensorFailure.CLOSED, Recorder(sdk.sensors.telephonySignal()).failure)
    }
}
