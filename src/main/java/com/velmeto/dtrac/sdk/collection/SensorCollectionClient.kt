/*
 * Runs one foreground sensor collection per process and publishes its progress through state
 * flows. start checks the resumed activity and permissions, stores a config snapshot and a random
 * token, and asks SensorCollectionService to start in the foreground. The service then calls
 * attach, and begin launches one coroutine per sensor on the main dispatcher. Each coroutine turns
 * raw samples into SensorSampleEvent values, updates the state, latestSamples and optionally the
 * consumer. Per-sensor failures are recorded, and stopWithReason tears everything down on user
 * stop, close, service destruction, start failure or when every sensor has failed. Public entry
 * points check that they run on the main thread, and the mutable fields have no locking.
 */
package com.velmeto.dtrac.sdk.collection

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.LocationManager
import android.os.Looper
import android.os.PowerManager
import androidx.annotation.MainThread
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.velmeto.dtrac.sdk.internal.SensorSupport
import com.velmeto.dtrac.sdk.internal.collectOn
import com.velmeto.dtrac.sdk.sensor.AccelerationSample
import com.velmeto.dtrac.sdk.sensor.CallStateSample
import com.velmeto.dtrac.sdk.sensor.LightSample
import com.velmeto.dtrac.sdk.sensor.LocationProvider
import com.velmeto.dtrac.sdk.sensor.LocationSample
import com.velmeto.dtrac.sdk.sensor.ScreenStateSample
import com.velmeto.dtrac.sdk.sensor.SensorClient
import com.velmeto.dtrac.sdk.sensor.SensorCollectionException
import com.velmeto.dtrac.sdk.sensor.SensorFailure
import com.velmeto.dtrac.sdk.sensor.TelephonySignalSample
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Small Java and Kotlin based observable entry point for foreground sensor collection.
 */
class SensorCollectionClient internal constructor(private val application: Application) : AutoCloseable {
    /**
     * Holds the phase, timestamps, stop reason and per-sensor counts and failures; every change
     * replaces the value with a copy, so observers always receive complete snapshots.
     */
    private val mutableState = MutableStateFlow(SensorCollectionState())

    /** Current collection state. */
    val state: StateFlow<SensorCollectionState> = mutableState.asStateFlow()

    /**
     * Keeps only the newest event per sensor; start and begin reset it to an empty map.
     */
    private val mutableLatestSamples = MutableStateFlow<Map<CollectionSensor, SensorSampleEvent>>(emptyMap())

    /** Latest sensor samples from the current or most recent collection. */
    public val latestSamples: StateFlow<Map<CollectionSensor, SensorSampleEvent>> =
        mutableLatestSamples.asStateFlow()

    /**
     * Keeps only the most recent failure; start resets it to null, but stopping leaves it in
     * place.
     */
    private val mutableLastFailure = MutableStateFlow<CollectionFailure?>(null)

    /** Latest collection failure. */
    public val lastFailure: StateFlow<CollectionFailure?> = mutableLastFailure.asStateFlow()

    /**
     * consumerRegistered follows setConsumer and close; deliveredCount only grows and is never
     * reset here, so it spans collections.
     */
    private val mutableDeliveryState = MutableStateFlow(CollectionDeliveryState())

    /** Consumer registration plus delivery progress. */
    public val deliveryState: StateFlow<CollectionDeliveryState> = mutableDeliveryState.asStateFlow()

    /**
     * Dispatcher handed to collectOn for every consumer delivery; sampling itself runs on the
     * scope's main dispatcher.
     */
    internal var deliveryDispatcher: CoroutineDispatcher = Dispatchers.Default
    private var consumer: (suspend (SensorSampleEvent) -> Unit)? = null
    /**
     * Set by begin and cleared on stop; startSensor needs it non-null, so restarting single
     * sensors only works while a collection is live.
     */
    private var sensorStreamFactory: ((CollectionSensor) -> Flow<Any>)? = null
    /**
     * One job per sensor in insertion order; startSensor cancels any earlier job for the same
     * sensor before storing the new one, so a sensor never has two collectors.
     */
    private val sensorJobs = linkedMapOf<CollectionSensor, Job>()
    /**
     * Set by start and begin and cleared only by user stop or close, so a collection that failed
     * stays eligible for recover.
     */
    private var collecting = false
    /**
     * Once set it is never cleared; setConsumer and validateStart reject a closed client, and
     * inspect reports CLOSED.
     */
    private var closed = false
    /**
     * A fresh UUID per start, sent to the service in the intent and cleared on stop, so intents
     * from earlier runs no longer match.
     */
    private var token: String? = null
    /**
     * Kept after a stop so recover can restart with the last started configuration.
     */
    internal var config: SensorCollectionConfig? = null
        private set
    private var service: SensorCollectionService? = null
    private var sensorClient: SensorClient? = null
    /**
     * Each collection creates a new scope in begin and cancels it on stop.
     */
    private var scope: CoroutineScope? = null

    internal val isClosed: Boolean
        get() {
            assertMainThread()
            return closed
        }

    /**
     * True only for a non-null token equal to this run's token while this client is the
     * process-wide active one.
     */
    internal fun matches(value: String?): Boolean =
        value != null && value == token && active === this

    /**
     * Only the first attach is used; later calls return at once. config must already be set by
     * start, or the non-null assertion throws.
     */
    internal fun attach(service: SensorCollectionService) {
        if (this.service != null) return
        this.service = service
        val sensors = SensorClient(application)
        sensorClient = sensors
        begin(config!!) { sensor -> sensorFlow(sensors, sensor) }
    }

    /**
     * Maps each sensor to one SensorClient stream using the current config's periods, provider and
     * thresholds; it reads config on every call, so sensors restarted by recover get the same
     * settings.
     */
    private fun sensorFlow(sensors: SensorClient, sensor: CollectionSensor): Flow<Any> {
        val settings = config!!
        return when (sensor) {
            CollectionSensor.ACCELEROMETER -> {
                sensors.accelerometer(settings.samplingPeriodUs)
            }

            CollectionSensor.LIGHT -> {
                sensors.light(settings.lightSamplingPeriodUs)
            }

            CollectionSensor.LOCATION -> {
                sensors.location(
                    provider = settings.locationProvider,
                    minTimeMillis = settings.locationMinTimeMillis,
                    minDistance = settings.locationMinDistanceMeters,
                )
            }

            CollectionSensor.SCREEN_STATE -> {
                sensors.screenState()
            }

            CollectionSensor.TELEPHONY -> {
                sensors.telephonySignal()
            }

            CollectionSensor.TELEPHONY_CALL -> {
                sensors.callState()
            }
        }
    }

    /** Optional delivery consumer. Returning normally is the delivery acknowledgement. */
    @MainThread
    fun setConsumer(consumer: (suspend (SensorSampleEvent) -> Unit)?) {
        // Running collectors read the consumer field once per sample, so a change applies from the
        // next sample on; replacing it does not reset deliveredCount.
        assertMainThread()
        check(!closed) { "Sensor collection client is closed" }
        this.consumer = consumer
        mutableDeliveryState.value = mutableDeliveryState.value.copy(consumerRegistered = consumer != null)
    }

    /** Inspects readiness without acquiring sensor streams. */
    @MainThread
    fun inspect(config: SensorCollectionConfig): Map<CollectionSensor, SensorReadiness> {
        assertMainThread()
        val sensors = application.getSystemService(SensorManager::class.java)
        val location = application.getSystemService(LocationManager::class.java)
        // Each sensor is checked against a single-sensor copy of the config, so it reports only
        // its own missing permissions. The branches run in order: CLOSED beats missing
        // permissions, which beat availability; for example, LOCATION with GPS and no
        // fine-location grant is PERMISSION_REQUIRED even if the provider is disabled.
        return config.sensors.associateWith { sensor ->
            val missing = missingPermissions(config.copy(sensors = setOf(sensor)))
            val status = when {
                closed -> SensorReadinessStatus.CLOSED
                missing.isNotEmpty() -> SensorReadinessStatus.PERMISSION_REQUIRED
                // The provider must be known to LocationManager and enabled; an unknown provider
                // or a missing LocationManager gives UNAVAILABLE.
                sensor == CollectionSensor.LOCATION -> if (location?.allProviders?.contains(config.locationProvider.androidName) == true) {
                    if (!location.isProviderEnabled(config.locationProvider.androidName)) {
                        SensorReadinessStatus.PROVIDER_DISABLED
                    } else {
                        SensorReadinessStatus.READY
                    }
                } else {
                    SensorReadinessStatus.UNAVAILABLE
                }

                sensor == CollectionSensor.SCREEN_STATE -> if
        (application.getSystemService(PowerManager::class.java) != null) {
                    SensorReadinessStatus.READY
                } else {
                    SensorReadinessStatus.UNAVAILABLE
                }

                // Looking up telephony may throw; a SecurityException becomes PERMISSION_REQUIRED
                // and any other exception UNAVAILABLE.
                sensor == CollectionSensor.TELEPHONY || sensor == CollectionSensor.TELEPHONY_CALL -> {
                    try {
                        if (SensorSupport.findDefaultTelephony(
                                application,
                                sensor == CollectionSensor.TELEPHONY_CALL
                            ) != null
                        ) {
                            SensorReadinessStatus.READY
                        } else {
                            SensorReadinessStatus.UNAVAILABLE
                        }
                    } catch (_: SecurityException) {
                        SensorReadinessStatus.PERMISSION_REQUIRED
                    } catch (_: Exception) {
                        SensorReadinessStatus.UNAVAILABLE
                    }
                }

                // Only LIGHT and ACCELEROMETER reach here; LIGHT checks TYPE_LIGHT and everything
                // else TYPE_ACCELEROMETER.
                sensors == null -> SensorReadinessStatus.UNAVAILABLE
                sensors.getDefaultSensor(
                    if (sensor == CollectionSensor.LIGHT) Sensor.TYPE_LIGHT else Sensor.TYPE_ACCELEROMETER,
                ) == null
                -> SensorReadinessStatus.UNAVAILABLE

                else -> SensorReadinessStatus.READY
            }
            val current = state.value
            // A collector counts as active only while the phase is RUNNING, the sensor has no
            // recorded failure and its job is still alive.
            val collectorActive = current.phase == CollectionPhase.RUNNING &&
                    current.sensors[sensor]?.failure == null &&
                    sensorJobs[sensor]?.isActive == true
            SensorReadiness(status, collectorActive, missing)
        }
    }

    /** Recovers against the most recently supplied runtime configuration. */
    @MainThread
    fun recover(activity: Activity): SensorRecoveryResult {
        assertMainThread()
        validateResumedActivity(activity)
        // Without a configuration nothing has ever started, so there is nothing to recover.
        val settings = config ?: return SensorRecoveryResult(emptySet(), emptyMap(), true)
        val readiness = inspect(settings)
        val current = state.value.phase
        // Only RUNNING or FAILED collections that were not stopped by the user or by close can be
        // recovered.
        if (closed || !collecting || current !in setOf(CollectionPhase.RUNNING, CollectionPhase.FAILED)) {
            return SensorRecoveryResult(emptySet(), readiness, true)
        }
        // Candidates are sensors that are READY now and either belong to a FAILED collection or
        // have their own failure. Example: while RUNNING with LIGHT failed and LOCATION healthy,
        // only LIGHT is picked, and only if it now reports READY.
        val restartable = readiness.filter { (sensor, value) -> value.status == SensorReadinessStatus.READY && (current == CollectionPhase.FAILED || state.value.sensors[sensor]?.failure != null) }
            .keys
        // While running, the sensor's failure is cleared before it restarts, so a new failure can
        // be recorded; the restart reuses the live scope and stream factory.
        if (current == CollectionPhase.RUNNING) {
            restartable.forEach { sensor ->
                mutableState.value = state.value.copy(
                    sensors = state.value.sensors + (sensor to state.value.sensors.getValue(sensor).copy(failure = null)),
                )
                startSensor(sensor)
            }
            return SensorRecoveryResult(restartable.toSet(), inspect(settings), false)
        }
        // A FAILED collection restarts only when every configured sensor is READY.
        if (readiness.values.any { it.status != SensorReadinessStatus.READY }) {
            return SensorRecoveryResult(emptySet(), readiness, false)
        }
        // A failed stop already released active, so start can pass validateStart; errors from
        // start are returned in the result, not thrown.
        return try {
            start(activity, settings)
            SensorRecoveryResult(settings.sensors, inspect(settings), false)
        } catch (error: Exception) {
            SensorRecoveryResult(emptySet(), readiness, false, error)
        }
    }

    /** Starts a foreground collection. */
    @MainThread
    fun start(activity: Activity, config: SensorCollectionConfig) {
        // Checks the main thread, that the client is open, that the activity is resumed and that
        // no collection is active in the process.
        validateStart(activity)
        val missing = missingPermissions(config)
        // Only the first missing permission appears in the message.
        if (missing.isNotEmpty()) throw SecurityException("Sensor permission required: ${missing.first()}")
        // Copies the sensor set so that later changes to the caller's collection cannot affect
        // this run.
        val snapshot = config.copy(sensors = config.sensors.toSet())
        this.config = snapshot
        collecting = true
        mutableLastFailure.value = null
        // The token and active are set before the service starts, so matches succeeds when the
        // service checks the intent.
        token = UUID.randomUUID().toString()
        active = this
        mutableLatestSamples.value = emptyMap()
        // Stays STARTING until begin moves it to RUNNING; begin keeps the startedAt set here.
        mutableState.value = SensorCollectionState(
            phase = CollectionPhase.STARTING,
            startedAt = Instant.now(),
            sensors = snapshot.sensors.associateWith { CollectedSensorState() },
        )
        // If starting the service throws, the failure is recorded and the run moves to FAILED
        // before the error is rethrown; collecting stays true, so recover can retry.
        try {
            ContextCompat.startForegroundService(
                application,
                Intent(application, SensorCollectionService::class.java)
                    .putExtra(EXTRA_TOKEN, token),
            )
        } catch (error: Exception) {
            recordFailure(CollectionFailureStage.SENSOR_START, error)
            stopWithReason(CollectionStopReason.START_FAILED)
            throw error
        }
    }

    /**
     * Replaces the config, creates a fresh main-thread scope and resets every configured sensor to
     * an empty state before launching each collector.
     */
    internal fun begin(config: SensorCollectionConfig, stream: (CollectionSensor) -> Flow<Any>) {
        this.config = config
        collecting = true
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        sensorStreamFactory = stream
        mutableLatestSamples.value = emptyMap()
        mutableState.value = mutableState.value.copy(
            phase = CollectionPhase.RUNNING,
            sensors = config.sensors.associateWith { CollectedSensorState() },
        )
        config.sensors.forEach(::startSensor)
    }

    private fun startSensor(sensor: CollectionSensor) {
        // Cancels any earlier collector for this sensor before its replacement is stored.
        sensorJobs.remove(sensor)?.cancel()
        sensorJobs[sensor] = checkNotNull(scope).launch {
            var stage = CollectionFailureStage.SENSOR_READ
            try {
                // The stream should run until it is cancelled; if it ends normally, control falls
                // through to the REGISTRATION_FAILED throw below.
                checkNotNull(sensorStreamFactory)(sensor).collect { value ->
                    currentCoroutineContext().ensureActive()
                    // getValue relies on begin having added every configured sensor to the state.
                    val previous = mutableState.value.sensors.getValue(sensor)
                    val event = when (value) {
                        is LightSample -> SensorSampleEvent.Light(value)
                        is LocationSample -> SensorSampleEvent.Location(value)
                        is AccelerationSample -> SensorSampleEvent.Acceleration(value)
                        is ScreenStateSample -> SensorSampleEvent.ScreenState(value)
                        is TelephonySignalSample -> SensorSampleEvent.TelephonySignal(value)
                        is CallStateSample -> SensorSampleEvent.CallState(value)
                        else -> error("Unsupported sample")
                    }
                    // Only light, location and acceleration keep their latest sample in the sensor
                    // state; the others only count. For example, a third light sample makes count
                    // 3.
                    val updated = when (event) {
                        is SensorSampleEvent.Light -> previous.copy(
                            count = previous.count + 1,
                            light = event.sample
                        )

                        is SensorSampleEvent.Location -> previous.copy(
                            count = previous.count + 1,
                            location = event.sample
                        )

                        is SensorSampleEvent.Acceleration -> previous.copy(
                            count = previous.count + 1,
                            acceleration = event.sample,
                        )

                        is SensorSampleEvent.ScreenState, is SensorSampleEvent.TelephonySignal, is SensorSampleEvent.CallState -> previous.copy(
                            count = previous.count + 1
                        )
                    }
                    // Observers see the sample before delivery, so a slow or failing consumer
                    // cannot hide it from the state flows.
                    mutableLatestSamples.value = mutableLatestSamples.value + (sensor to event)
                    mutableState.value = state.value.copy(sensors = state.value.sensors + (sensor to updated))
                    consumer?.let { deliver ->
                        stage = CollectionFailureStage.SENSOR_DELIVERY
                        collectOn(deliveryDispatcher, event, deliver)
                        // If the collection stopped during delivery, the delivered count is not
                        // advanced.
                        currentCoroutineContext().ensureActive()
                        mutableDeliveryState.value = mutableDeliveryState.value.copy(
                            deliveredCount = mutableDeliveryState.value.deliveredCount + 1,
                            lastDeliveredAt = Instant.now(),
                        )
                    }
                    stage = CollectionFailureStage.SENSOR_READ
                }
                currentCoroutineContext().ensureActive()
                throw SensorCollectionException(SensorFailure.REGISTRATION_FAILED)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Failures that arrive after the scope was cancelled are not recorded.
                currentCoroutineContext().ensureActive()
                recordFailure(stage, error, sensor)
                // Delivery errors always become DELIVERY_FAILED; otherwise the reason comes from a
                // SensorCollectionException, falling back to REGISTRATION_FAILED.
                val reason = when {
                    stage == CollectionFailureStage.SENSOR_DELIVERY -> SensorFailure.DELIVERY_FAILED
                    else -> (error as? SensorCollectionException)?.reason
                        ?: SensorFailure.REGISTRATION_FAILED
                }
                onSensorFailed(sensor, reason)
            }
        }
    }

    private fun recordFailure(
        stage: CollectionFailureStage,
        error: Exception,
        sensor: CollectionSensor? = null,
    ) {
        mutableLastFailure.value =
            CollectionFailure(stage, Instant.now(), error, sensor)
    }

    /**
     * Ignored unless RUNNING. The whole collection stops only when every configured sensor has a
     * failure; with two sensors, the first failure keeps it running and the second stops it as
     * ALL_SENSORS_FAILED.
     */
    private fun onSensorFailed(sensor: CollectionSensor, reason: SensorFailure) {
        if (state.value.phase != CollectionPhase.RUNNING) return
        val previous = state.value.sensors.getValue(sensor)
        mutableState.value = state.value.copy(
            sensors = state.value.sensors + (sensor to previous.copy(failure = reason))
        )
        if (state.value.sensors.values.all { it.failure != null }) {
            stopWithReason(CollectionStopReason.ALL_SENSORS_FAILED)
        }
    }

    /** Stops this collection. */
    @MainThread
    fun stop() {
        assertMainThread()
        stopWithReason(CollectionStopReason.USER)
    }

    /**
     * Moves the run to FAILED but leaves collecting set, so recover can restart it.
     */
    internal fun serviceDestroyed() = stopWithReason(CollectionStopReason.SERVICE_DESTROYED)

    private fun stopWithReason(reason: CollectionStopReason) {
        // Clears collecting even when nothing is running; the teardown below runs only from
        // STARTING or RUNNING, so repeated stops do nothing.
        if (reason == CollectionStopReason.USER || reason == CollectionStopReason.SDK_CLOSED) {
            collecting = false
        }
        if (state.value.phase !in setOf(CollectionPhase.STARTING, CollectionPhase.RUNNING)) {
            return
        }
        // These reasons end in FAILED; USER and SDK_CLOSED end in STOPPED.
        val failed = reason in setOf(
            CollectionStopReason.ALL_SENSORS_FAILED,
            CollectionStopReason.SERVICE_DESTROYED,
            CollectionStopReason.START_FAILED,
        )
        mutableState.value = state.value.copy(
            phase = if (failed) CollectionPhase.FAILED else CollectionPhase.STOPPED,
            stoppedAt = Instant.now(),
            stopReason = reason,
        )
        // Cancelling the SupervisorJob scope cancels every sensor job, so the map is simply
        // cleared.
        scope?.cancel()
        scope = null
        sensorJobs.clear()
        sensorStreamFactory = null
        sensorClient?.close()
        sensorClient = null
        // Clearing the token and releasing active makes matches fail for this run and lets a new
        // start pass validateStart.
        token = null
        if (active === this) active = null
        // The phase has already changed, so any stop that reaches back here from the service
        // returns at the phase check.
        val attachedService = service
        service = null
        if (attachedService != null) {
            attachedService.stopCollection()
            return
        }
        // No service attached yet: stop the one that may still be starting.
        application.stopService(Intent(application, SensorCollectionService::class.java))
    }

    /**
     * Takes the same failure path as start's catch block, without rethrowing.
     */
    internal fun startFailed(error: Exception) {
        recordFailure(CollectionFailureStage.SENSOR_START, error)
        stopWithReason(CollectionStopReason.START_FAILED)
    }

    internal fun validateStart(activity: Activity) {
        assertMainThread()
        check(!closed) { "Sensor collection client is closed" }
        validateResumedActivity(activity)
        // Only one collection may be active per process, tracked by the companion's active field.
        check(active == null) { "A collection is already active in this process; stop it first" }
    }

    /** Returns the permissions the configured sensors need. */
    fun requiredPermissions(config: SensorCollectionConfig): Set<String> =
        buildSet {
            // GPS needs fine location and any other provider coarse location; TELEPHONY_CALL needs
            // READ_PHONE_STATE, and the other sensors need nothing here.
            if (CollectionSensor.LOCATION in config.sensors) {
                add(if (config.locationProvider == LocationProvider.GPS) Manifest.permission.ACCESS_FINE_LOCATION else Manifest.permission.ACCESS_COARSE_LOCATION)
            }
            if (CollectionSensor.TELEPHONY_CALL in config.sensors) {
                add(Manifest.permission.READ_PHONE_STATE)
            }
        }

    /**
     * Filters into a linked set, so the permissions keep the order of requiredPermissions.
     */
    internal fun missingPermissions(config: SensorCollectionConfig): Set<String> =
        requiredPermissions(config)
            .filterTo(linkedSetOf()) { ContextCompat.checkSelfPermission(application, it) != PackageManager.PERMISSION_GRANTED }

    /**
     * Applies the same location rule as requiredPermissions but ignores telephony.
     */
    internal fun missingLocationPermissions(config: SensorCollectionConfig): Set<String> {
        if (CollectionSensor.LOCATION !in config.sensors) return emptySet()
        val permission = if (config.locationProvider == LocationProvider.GPS) Manifest.permission.ACCESS_FINE_LOCATION else Manifest.permission.ACCESS_COARSE_LOCATION
        return if (ContextCompat.checkSelfPermission(application, permission) == PackageManager.PERMISSION_GRANTED) emptySet() else setOf(permission)
    }

    /**
     * Runs only once: it stops the collection as SDK_CLOSED, then drops the consumer; a closed
     * client cannot start again.
     */
    @MainThread
    override fun close() {
        assertMainThread()
        if (closed) return
        closed = true
        stopWithReason(CollectionStopReason.SDK_CLOSED)
        consumer = null
        mutableDeliveryState.value = mutableDeliveryState.value.copy(consumerRegistered = false)
    }

    public companion object {
        /** Private intent token passed only to this client's service. */
        public const val EXTRA_TOKEN: String = "dtrac.collection.token"
        /**
         * Process-wide pointer to the client whose collection is active; it is read and written
         * without synchronization.
         */
        internal var active: SensorCollectionClient? = null
    }

    private fun assertMainThread() {
        check(Looper.myLooper() == Looper.getMainLooper()) { "Call on the main thread" }
    }

    /**
     * The activity must belong to this application, must not be finishing or destroyed, and must
     * be a LifecycleOwner in RESUMED; a non-LifecycleOwner fails because the safe cast yields
     * null.
     */
    private fun validateResumedActivity(activity: Activity) {
        assertMainThread()
        check(activity.application === application) { "Activity must belong to this application" }
        check(
            !activity.isFinishing && !activity.isDestroyed &&
                    (activity as? LifecycleOwner)
                        ?.lifecycle
                        ?.currentState == Lifecycle.State.RESUMED,
        ) { "Start collection from a resumed LifecycleOwner Activity" }
    }
}
