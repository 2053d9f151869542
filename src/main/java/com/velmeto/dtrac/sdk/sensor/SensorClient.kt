/*
 * Wraps the Android sensor and location managers in cold Flows that register a listener when
 * collection starts and unregister it when collection ends or the client is closed. Each flow body
 * runs on the main dispatcher and first checks that the client is still open. It then registers an
 * adapter that pushes mapped samples into the channel and records a one-shot release token in
 * activeReleases. close() marks the client closed, closes the telephony source and runs every
 * pending token, so each live flow ends with a CLOSED failure. Screen, signal and call flows are
 * delegated to TelephonySensor.
 */
package com.velmeto.dtrac.sdk.sensor

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorManager
import android.location.LocationManager
import android.os.Looper
import androidx.annotation.MainThread
import androidx.core.content.ContextCompat
import com.velmeto.dtrac.sdk.internal.SensorSupport
import com.velmeto.dtrac.sdk.internal.TelephonySensor
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.isActive

/** Entry point for phone sensor and state collection. */
class SensorClient(context: Context) : AutoCloseable {
    /**
     * The application context is kept so that listeners living as long as a collection never hold
     * a shorter-lived context passed in by the caller.
     */
    private val context = context.applicationContext
    /**
     * May be null; the has* checks then report false and sensorFlow fails with UNAVAILABLE.
     */
    private val sensorManager = context.getSystemService(SensorManager::class.java)
    private val locationManager = context.getSystemService(LocationManager::class.java)
    /**
     * Release tokens of currently registered flows; it is mutated without locking, which relies on
     * flow bodies running on Dispatchers.Main.immediate and close() being checked to run on the
     * main looper.
     */
    private val activeReleases = mutableSetOf<() -> Unit>()

    /**
     * Never reset, so once closed every later collection fails in ensureOpen with CLOSED.
     */
    private var closed = false
    private val sourceHub = TelephonySensor(this.context)

    /** Whether the device reports a light sensor. */
    fun hasLightSensor(): Boolean = sensorManager?.getDefaultSensor(Sensor.TYPE_LIGHT) != null

    /** Whether the device reports an accelerometer. */
    fun hasAccelerometer(): Boolean =
        sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null

    /**
     * Emits ambient-light samples while the returned Flow is collected.
     */
    fun light(samplingPeriodUs: Int = 60_000_000): Flow<LightSample> =
        sensorFlow(Sensor.TYPE_LIGHT, samplingPeriodUs, ::lightSample)

    /**
     * Emits accelerometer samples while the returned Flow is collected.
     */
    fun accelerometer(samplingPeriodUs: Int = 200_000): Flow<AccelerationSample> =
        sensorFlow(Sensor.TYPE_ACCELEROMETER, samplingPeriodUs, ::accelerationSample)

    /** Emits screen on/off/user-presence changes plus periodic snapshots. */
    fun screenState(snapshotIntervalMillis: Long = 60_000): Flow<ScreenStateSample> =
        sourceHub.screenStateFlow(snapshotIntervalMillis) as Flow<ScreenStateSample>

    /** Emits telephony signal-level samples. */
    fun telephonySignal(): Flow<TelephonySignalSample> = sourceHub.signalStrengthFlow() as Flow<TelephonySignalSample>

    /** Emits call-state transitions. */
    fun callState(): Flow<CallStateSample> = sourceHub.callStateFlow() as Flow<CallStateSample>

    /**
     * Emits locations from the requested provider while the returned Flow is
     * collected. The GPS provider requires `ACCESS_FINE_LOCATION`; other
     * providers also accept coarse permission.
     */
    @SuppressLint("MissingPermission")
    fun location(
        provider: LocationProvider = LocationProvider.GPS,
        minTimeMillis: Long = 60_000,
        minDistance: Float = 0f,
    ): Flow<LocationSample> {
        // Argument checks run when location() is called, before the flow is built, so bad values
        // throw IllegalArgumentException to the caller rather than during collection.
        require(minTimeMillis >= 1_000)
        require(minDistance.isFinite() && minDistance >= 0f)
        return callbackFlow {
            ensureOpen()
            // Any provider needs at least one of fine or coarse location permission.
            if (
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED
            ) throw SensorCollectionException(SensorFailure.PERMISSION_REQUIRED)
            // GPS additionally needs fine permission; for example coarse-only with GPS passes the
            // first check but fails here.
            if (
                provider == LocationProvider.GPS &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED
            ) throw SensorCollectionException(SensorFailure.PERMISSION_REQUIRED)
            // The provider must be known to the manager (UNAVAILABLE) and currently enabled
            // (PROVIDER_DISABLED) before a listener is registered.
            val manager = locationManager ?: throw SensorCollectionException(SensorFailure.UNAVAILABLE)
            if (provider.androidName !in manager.allProviders)
                throw SensorCollectionException(SensorFailure.UNAVAILABLE)
            if (!manager.isProviderEnabled(provider.androidName))
                throw SensorCollectionException(SensorFailure.PROVIDER_DISABLED)
            val listener = LocationListenerAdapter(this)
            try {
                // Callbacks are delivered on the main looper, the same thread the flow body and
                // cleanup run on.
                manager.requestLocationUpdates(
                    provider.androidName,
                    minTimeMillis,
                    minDistance,
                    listener,
                    Looper.getMainLooper(),
                )
            } catch (error: SecurityException) {
                // The listener is removed before the SecurityException is rethrown as
                // PERMISSION_REQUIRED, so callers only ever see SensorCollectionException.
                manager.removeUpdates(listener)
                throw SensorCollectionException(SensorFailure.PERMISSION_REQUIRED, error)
            }
            // Closing with CLOSED matters when close() runs this token: the collector then
            // receives the failure. When awaitClose runs it after cancellation, the producer is
            // no longer active and the channel is not closed with CLOSED, so the collection ends
            // as a plain cancellation.
            val cleanup = registerCleanup {
                manager.removeUpdates(listener)
                if (isActive) close(SensorCollectionException(SensorFailure.CLOSED))
            }
            // awaitClose suspends until the collector cancels or the channel is closed; using the
            // same token as close() means the listener is removed exactly once, whichever comes
            // first.
            awaitClose { cleanup() }
        }.buffer(64)
            .flowOn(Dispatchers.Main.immediate)
    }

    /**
     * Unregisters all active listeners and closes collection flows. Must be
     * called from the main thread. Idempotent.
     */
    @MainThread
    override fun close() {
        // Both closed and activeReleases are plain fields shared with flow bodies on the main
        // thread, so closing elsewhere would race with them.
        check(Looper.myLooper() == Looper.getMainLooper()) { "Close SDK on the main thread" }
        // A second call finds closed already true and does nothing.
        if (!closed) {
            closed = true
            sourceHub.close()
            // toList() copies the set because each release removes itself from activeReleases;
            // iterating the live set would throw ConcurrentModificationException.
            activeReleases.toList().forEach { release -> release() }
        }
    }

    /**
     * Shared body for light and accelerometer; the mapper turns each SensorEvent into the public
     * sample type.
     */
    private fun <T> sensorFlow(sensorType: Int, samplingPeriodUs: Int, mapper: (SensorEvent) -> T): Flow<T> {
        // The floor is 20,000 µs, at most 50 Hz. The light default of 60,000,000 µs is one sample
        // per minute; the accelerometer default of 200,000 µs is 5 Hz.
        require(samplingPeriodUs >= 20_000) { "samplingPeriodUs must be at least 20,000" }
        return callbackFlow {
            ensureOpen()
            val manager = sensorManager ?: throw SensorCollectionException(SensorFailure.UNAVAILABLE)
            val sensor = manager.getDefaultSensor(sensorType)
                ?: throw SensorCollectionException(SensorFailure.UNAVAILABLE)
            val listener = SensorListenerAdapter(this, mapper)
            try {
                // registerListener returns false when the sensor refuses the listener, which is
                // reported as REGISTRATION_FAILED.
                if (!manager.registerListener(listener, sensor, samplingPeriodUs)) {
                    manager.unregisterListener(listener)
                    throw SensorCollectionException(SensorFailure.REGISTRATION_FAILED)
                }
            } catch (error: SecurityException) {
                manager.unregisterListener(listener)
                throw SensorCollectionException(SensorFailure.PERMISSION_REQUIRED, error)
            }
            val cleanup = registerCleanup {
                manager.unregisterListener(listener)
                if (isActive) close(SensorCollectionException(SensorFailure.CLOSED))
            }
            awaitClose { cleanup() }
        }.buffer(64)
            .flowOn(Dispatchers.Main.immediate)
    }

    /**
     * Registers a cleanup action once. Releasing the same token from Flow
     * cancellation cannot remove another listener.
     */
    private fun registerCleanup(cleanup: () -> Unit): () -> Unit {
        // This flag guards the cleanup, because close() and awaitClose can both invoke the same
        // token.
        var released = false
        // lateinit lets the lambda refer to itself so it can remove its own entry.
        lateinit var release: () -> Unit
        release = {
            if (!released) {
                released = true
                // Each registration creates a distinct lambda compared by identity, so this
                // removes only its own token.
                activeReleases.remove(release)
                cleanup()
            }
        }
        activeReleases.add(release)
        return release
    }

    /**
     * Called inside callbackFlow, so the check happens at collection time, not when the Flow
     * object is created.
     */
    private fun ensureOpen() {
        if (closed) throw SensorCollectionException(SensorFailure.CLOSED)
    }

    private companion object {
        /**
         * receivedAt is taken once and serves both as a field and as the reference for converting
         * event.timestamp to wall-clock time; values[0..2] are the x, y and z axes.
         */
        fun accelerationSample(event: SensorEvent): AccelerationSample {
            val receivedAt = Instant.now()
            return AccelerationSample(
                measuredAt = SensorSupport.shiftToWallClock(event.timestamp, receivedAt),
                receivedAt = receivedAt,
                elapsedRealtimeNanos = event.timestamp,
                x = event.values[0],
                y = event.values[1],
                z = event.values[2],
                accuracy = event.accuracy,
            )
        }

        /**
         * Same timestamp handling as accelerationSample; only values[0] is read as lux.
         */
        fun lightSample(event: SensorEvent): LightSample {
            val receivedAt = Instant.now()
            return LightSample(
                measuredAt = SensorSupport.shiftToWallClock(event.timestamp, receivedAt),
                receivedAt = receivedAt,
                elapsedRealtimeNanos = event.timestamp,
                lux = event.values[0],
                accuracy = event.accuracy,
            )
        }
    }
}
