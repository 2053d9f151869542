/*
 * Wraps three clients behind one object: a HealthClient for on-demand reads, inspection and
 * permissions; a HealthCollectionClient for scheduled health collection; and a
 * SensorCollectionClient for phone sensors. The health and sensor parts of the config are both
 * optional and are fixed at construction. Methods that need a missing part throw through
 * requireHealthConfig or selectSensorConfig, while the stop and refresh methods just skip that
 * part. The public state flows are pass-through getters onto the clients' own flows. Sensor calls
 * marked @MainThread must come from the main thread.
 */
package com.velmeto.dtrac.sdk.collector

import android.app.Activity

import androidx.activity.result.contract.ActivityResultContract
import androidx.annotation.MainThread

import com.velmeto.dtrac.sdk.TimeRange
import com.velmeto.dtrac.sdk.collection.CollectionDeliveryState
import com.velmeto.dtrac.sdk.collection.CollectionFailure
import com.velmeto.dtrac.sdk.collection.CollectionSensor
import com.velmeto.dtrac.sdk.collection.SensorCollectionClient
import com.velmeto.dtrac.sdk.collection.SensorCollectionConfig
import com.velmeto.dtrac.sdk.collection.SensorCollectionState
import com.velmeto.dtrac.sdk.collection.SensorReadiness
import com.velmeto.dtrac.sdk.collection.SensorRecoveryResult
import com.velmeto.dtrac.sdk.collection.SensorSampleEvent
import com.velmeto.dtrac.sdk.health.DailyActivitySummary
import com.velmeto.dtrac.sdk.health.DataFreshness
import com.velmeto.dtrac.sdk.health.HealthAccess
import com.velmeto.dtrac.sdk.health.HealthClient
import com.velmeto.dtrac.sdk.health.HealthResult
import com.velmeto.dtrac.sdk.health.HealthSnapshot
import com.velmeto.dtrac.sdk.health.HealthType
import com.velmeto.dtrac.sdk.healthcollection.HealthCollectionBatch
import com.velmeto.dtrac.sdk.healthcollection.HealthCollectionClient
import com.velmeto.dtrac.sdk.healthcollection.HealthCollectionConfig
import com.velmeto.dtrac.sdk.healthcollection.HealthCollectionState
import com.velmeto.dtrac.sdk.internal.CollectionStartMapper
import com.velmeto.dtrac.sdk.internal.HealthDataCollector
import com.velmeto.dtrac.sdk.internal.RecoveryChunker
import com.velmeto.dtrac.sdk.internal.buildDailySummary
import com.velmeto.dtrac.sdk.internal.checkDataFreshness
import com.velmeto.dtrac.sdk.internal.loadActivityDay
import com.velmeto.dtrac.sdk.internal.loadDailySleep

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.StateFlow

public class DtracCollector(
    internal val health: HealthClient,
    internal val scheduledHealth: HealthCollectionClient,
    internal val phoneSensors: SensorCollectionClient,
    config: DtracCollectionConfig,
) {
    /**
     * Null when the config has no health part. Every health read and start then throws through
     * requireHealthConfig, while refreshHealth and stopHealth do nothing. The types and origin
     * packages are held as sets built with toSet.
     */
    private val healthConfig = config.health?.copy(
        types = config.health.types.toSet(),
        originPackages = config.health.originPackages.toSet(),
    )
    /**
     * Null when no sensors are configured. Otherwise its sensor set is the upper bound that
     * selectSensorConfig checks every requested selection against.
     */
    private val sensorConfig = config.sensors?.copy(sensors = config.sensors.sensors.toSet())

    /**
     * Each getter returns the client's current flow on every access and caches nothing, so
     * collectors see the client's live state.
     */
    public val healthState: StateFlow<HealthCollectionState> get() = scheduledHealth.state
    public val sensorState: StateFlow<SensorCollectionState> get() = phoneSensors.state
    public val sensorSamples: StateFlow<Map<CollectionSensor, SensorSampleEvent>> get() = phoneSensors.latestSamples
    public val healthFailure: StateFlow<CollectionFailure?> get() = scheduledHealth.lastFailure
    public val sensorFailure: StateFlow<CollectionFailure?> get() = phoneSensors.lastFailure
    public val healthDelivery: StateFlow<CollectionDeliveryState> get() = scheduledHealth.deliveryState
    public val sensorDelivery: StateFlow<CollectionDeliveryState> get() = phoneSensors.deliveryState

    public fun setHealthConsumer(consumer: (suspend (HealthCollectionBatch) -> Unit)?) {
        scheduledHealth.setConsumer(consumer)
    }

    @MainThread
    public fun setSensorConsumer(consumer: (suspend (SensorSampleEvent) -> Unit)?) {
        phoneSensors.setConsumer(consumer)
    }

    /**
     * Inspects the full configured sensor set. It throws IllegalStateException when no sensors are
     * configured.
     */
    @MainThread
    public fun inspectSensors(): Map<CollectionSensor, SensorReadiness> =
        phoneSensors.inspect(selectSensorConfig(null))

    @MainThread
    public fun recoverSensors(activity: Activity): SensorRecoveryResult {
        // checkNotNull throws IllegalStateException when no sensors are configured. The recover
        // call itself is not given the config.
        checkNotNull(sensorConfig) { "No sensors configured" }
        return phoneSensors.recover(activity)
    }

    // Reads the range chunk by chunk and hands each chunk's batch to onBatch.
    public suspend fun recoverHealth(
        range: TimeRange,
        chunk: Duration = Duration.ofDays(1),
        background: Boolean = false,
        onBatch: suspend (HealthCollectionBatch) -> Unit,
    ): HealthRecoveryResult {
        // Checked up front so a missing health config fails before any chunk is read, rather than
        // inside the first collect call.
        requireHealthConfig()
        // Each chunk's bounded range is passed as both the main range and the sleep range, so
        // sleep reads never reach outside the chunk being collected.
        return RecoveryChunker.recoverInChunks(
            range = range,
            chunk = chunk,
            fetch = { bounded -> readHealth(bounded, bounded, background) },
            consume = onBatch,
        )
    }

    /**
     * Null asks for the whole configured set. A given set must be non-empty and contained in the
     * configured sensors, or an exception is thrown.
     */
    public fun sensorPermissions(sensors: Set<CollectionSensor>? = null): Set<String> =
        phoneSensors.requiredPermissions(selectSensorConfig(sensors))

    public fun healthPermissionContract(): ActivityResultContract<Set<String>, Set<String>> {
        return health.permissionContract()
    }

    public fun healthPermissions(background: Boolean = false): Set<String> {
        val config = requireHealthConfig()
        return health.requiredPermissions(config.types, background)
    }

    public suspend fun inspectHealth(background: Boolean = false): HealthAccess {
        val config = requireHealthConfig()
        return health.inspect(config.types, background)
    }

    /**
     * The config is checked when the arguments are evaluated, before any data is collected.
     * sleepRange defaults to the same window as range.
     */
    public suspend fun readHealth(
        range: TimeRange,
        sleepRange: TimeRange = range,
        background: Boolean = false,
    ): Map<HealthType<*>, HealthResult<*>> =
        HealthDataCollector.collectHealthData(
            client = health,
            config = requireHealthConfig(),
            range = range,
            sleepRange = sleepRange,
            background = background,
        )

    public suspend fun readToday(
        zone: ZoneId = ZoneId.systemDefault(),
        sleepLookbackDays: Long = 1,
    ): Map<HealthType<*>, HealthResult<*>> {
        // The bound is inclusive, so 0 and 7 are accepted and 8 throws IllegalArgumentException.
        require(sleepLookbackDays in 0L..7L) { "sleepLookbackDays must be between 0 and 7" }
        val today = LocalDate.now(zone)
        val range = TimeRange.day(today, zone)
        // Sleep is read from the start of the lookback day up to the end of today.
        val sleepStart = today.minusDays(sleepLookbackDays).atStartOfDay(zone).toInstant()
        // With the default lookback of 1, the sleep window starts at the previous day's local
        // midnight and ends where today's range ends, so it covers about two days. A lookback of 0
        // starts it at today's midnight. Reads here are always foreground.
        return readHealth(range, TimeRange(sleepStart, range.end), background = false)
    }

    public suspend fun readSnapshot(
        range: TimeRange,
        sleepRange: TimeRange = range,
        background: Boolean = false,
    ): HealthSnapshot = HealthSnapshot.from(readHealth(range, sleepRange, background))

    public suspend fun readTodaySnapshot(
        zone: ZoneId = ZoneId.systemDefault(),
        sleepLookbackDays: Long = 1,
    ): HealthSnapshot = HealthSnapshot.from(readToday(zone, sleepLookbackDays))

    /**
     * The date default is computed with the zone argument given in the same call, because Kotlin
     * evaluates default values in parameter order.
     */
    public suspend fun readSleepSummary(
        sleepPolicy: SleepSummaryPolicy,
        mainSleepTimeInBed: Duration? = null,
        zone: ZoneId = ZoneId.systemDefault(),
        date: LocalDate = LocalDate.now(zone),
        sleepLookbackDays: Long = 1,
        background: Boolean = false,
    ): DailySleepResult =
        health.loadDailySleep(
            config = requireHealthConfig(),
            sleepSummaryPolicy = sleepPolicy,
            mainSleepDuration = mainSleepTimeInBed,
            zoneId = zone,
            localDate = date,
            sleepLookbackDays = sleepLookbackDays,
            includeActiveData = background,
        )

    public suspend fun readActivitySummary(
        zone: ZoneId = ZoneId.systemDefault(),
        date: LocalDate = LocalDate.now(zone),
        background: Boolean = false,
    ): DailyActivitySummary =
        health.loadActivityDay(requireHealthConfig(), zone, date, background)

    public suspend fun readDailySummary(
        sleepPolicy: SleepSummaryPolicy,
        mainSleepTimeInBed: Duration? = null,
        zone: ZoneId = ZoneId.systemDefault(),
        date: LocalDate = LocalDate.now(zone),
        sleepLookbackDays: Long = 1,
        background: Boolean = false,
    ): DailyHealthSummary =
        health.buildDailySummary(
            config = requireHealthConfig(),
            sleepSummaryPolicy = sleepPolicy,
            mainSleepDuration = mainSleepTimeInBed,
            zoneId = zone,
            localDate = date,
            sleepLookbackDays = sleepLookbackDays,
            includeActiveData = background,
        )

    public suspend fun freshness(
        type: HealthType<*>,
        maxAge: Duration,
        now: Instant = Instant.now(),
        background: Boolean = false,
    ): DataFreshness =
        health.checkDataFreshness(requireHealthConfig(), type, maxAge, now, background)

    /**
     * Any failure from starting scheduled collection reaches the caller. requestHealthStart below
     * wraps the same call into a result instead.
     */
    public suspend fun startHealth(): HealthAccess {
        val config = requireHealthConfig()
        return scheduledHealth.start(config)
    }

    public suspend fun requestHealthStart(): CollectionStartResult {
        // This check sits outside the try, so a missing health config still throws rather than
        // returning FAILED.
        val config = requireHealthConfig()
        return try {
            val access = scheduledHealth.start(config)
            CollectionStartMapper.toStartResult(access)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            CollectionStartResult(
                status = CollectionStartStatus.FAILED,
                cause = cause,
            )
        }
    }
    /**
     * Returns false without calling refresh when no health config exists.
     */
    public suspend fun refreshHealth(): Boolean = healthConfig != null && scheduledHealth.refresh()

    public suspend fun stopHealth() {
        if (healthConfig != null) scheduledHealth.stop()
    }

    @MainThread
    public fun startSensors(activity: Activity, sensors: Set<CollectionSensor>? = null) {
        phoneSensors.start(activity, selectSensorConfig(sensors))
    }

    @MainThread
    public fun requestSensorsStart(
        activity: Activity,
        sensors: Set<CollectionSensor>? = null,
    ): CollectionStartResult {
        // The selection is validated before the closed check, so an invalid sensor set throws even
        // when the client is already closed.
        val config = selectSensorConfig(sensors)
        if (phoneSensors.isClosed) {
            return CollectionStartResult(CollectionStartStatus.CLOSED)
        }

        // This sits outside the try, so exceptions from validateStart reach the caller instead of
        // becoming a result.
        phoneSensors.validateStart(activity)

        return try {
            phoneSensors.start(activity, config)
            CollectionStartResult(CollectionStartStatus.ACCEPTED)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // Only a SecurityException triggers a lookup of missing permissions. Every other
            // failure gets an empty set.
            val missing = if (cause is SecurityException) {
                phoneSensors.missingPermissions(config)
            } else {
                emptySet()
            }
            CollectionStartResult(
                status = if (missing.isEmpty()) {
                    CollectionStartStatus.FAILED
                } else {
                    CollectionStartStatus.PERMISSION_REQUIRED
                },
                missingPermissions = missing,
                cause = cause,
            )
        }
    }

    @MainThread
    public fun stopSensors() {
        // Does nothing when no sensors are configured.
        if (sensorConfig != null) phoneSensors.stop()
    }

    @MainThread
    public suspend fun stop() {
        // Sensors are stopped before health, and both calls skip any part that is not configured.
        stopSensors()
        stopHealth()
    }

    /**
     * error throws IllegalStateException with this message.
     */
    private fun requireHealthConfig(): HealthCollectionConfig =
        healthConfig ?: error("No health data configured")

    private fun selectSensorConfig(sensors: Set<CollectionSensor>?): SensorCollectionConfig {
        val config = sensorConfig ?: error("No sensors configured")
        // A null request selects every configured sensor.
        val selected = sensors?.toSet() ?: config.sensors
        // With sensors A and B configured, a request for B passes, while a request for an empty
        // set or for an unconfigured C throws IllegalArgumentException.
        require(selected.isNotEmpty() && config.sensors.containsAll(selected)) {
            "Select configured sensors only"
        }
        // Only the sensor set changes; every other setting in the configured sensor config is
        // kept.
        return config.copy(sensors = selected)
    }
}
