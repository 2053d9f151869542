/*
 * Stands in for the on-device Health Connect provider (the service behind connect-client 1.1.0),
 * which can't run under Robolectric. HealthConnectClient.getOrCreate returns this one in-memory
 * provider (see ShadowHealthConnectClientCompanion). The host (a test or example) seeds it:
 * records, granted permissions, available features and the SDK status.
 *
 * What it does, and what it decides where Health Connect leaves room:
 * - insertRecords / insertAs store records. A stored record gets a fresh id and the package that
 *   wrote it as its DataOrigin (its Metadata is rebuilt and set on the record object itself, so
 *   insert each record object once). insertRecords keeps a non-empty origin a record already
 *   carries, otherwise stamps the app under test's package; insertAs always stamps the package
 *   given. No write permission is checked.
 * - Time ranges are [start, end), either end open when null. An instantaneous record is in range
 *   when its time is; an interval record when it overlaps the range (start < end of range and
 *   end > start of range; a zero-length one when its instant is in range). Local-time filters are
 *   not supported. An empty origin filter means every origin.
 * - readRecords returns records of exactly the requested class, sorted by start time (then
 *   insertion order; reversed when ascendingOrder is false), pageSize at a time. A next-page token
 *   is returned while more remain; it resumes after the last record returned, only for the same
 *   request. An unknown or mismatched token throws IllegalArgumentException.
 * - aggregate sums StepsRecord.COUNT_TOTAL, DistanceRecord.DISTANCE_TOTAL,
 *   ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL and TotalCaloriesBurnedRecord.ENERGY_TOTAL
 *   over the same selection; an interval record crossing an edge of the range counts pro rata by
 *   the share of its duration inside it. A metric is present only if some record counted, and
 *   dataOrigins lists the origins of the records that counted. No de-duplication across origins.
 * - Reading or aggregating a type whose read permission (HealthPermission.getReadPermission)
 *   is not granted throws SecurityException, as Health Connect does.
 * - State belongs to the current Robolectric Application, so each test starts empty with
 *   SDK_AVAILABLE (Robolectric runs no @Resetter for a shadow registered through `shadows=`);
 *   reset() empties it on demand.
 * Every other member throws UnsupportedOperationException.
 */
package com.velmeto.dtrac.sdk.stubs.healthconnect

import android.app.Application
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.aggregate.AggregationResultGroupedByDuration
import androidx.health.connect.client.aggregate.AggregationResultGroupedByPeriod
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.AggregateGroupByDurationRequest
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ChangesTokenRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ChangesResponse
import androidx.health.connect.client.response.InsertRecordsResponse
import androidx.health.connect.client.response.ReadRecordResponse
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Duration
import java.time.Instant
import java.util.UUID
import kotlin.reflect.KClass
import org.robolectric.RuntimeEnvironment

public object InMemoryHealthConnect : HealthConnectClient, PermissionController {

    // ---- host side ------------------------------------------------------------------------

    /** What HealthConnectClient.getSdkStatus reports; getOrCreate throws unless SDK_AVAILABLE. */
    @JvmStatic
    public var sdkStatus: Int
        get() = synchronized(this) { current().status }
        set(value) = synchronized(this) { current().status = value }

    @JvmStatic
    public fun grantPermissions(vararg permissions: String): Unit = synchronized(this) {
        granted.addAll(permissions)
    }

    @JvmStatic
    public fun revokePermissions(vararg permissions: String): Unit = synchronized(this) {
        granted.removeAll(permissions.toSet())
    }

    /** Makes features (HealthConnectFeatures.FEATURE_*) report FEATURE_STATUS_AVAILABLE; none do by default. */
    @JvmStatic
    public fun makeFeaturesAvailable(vararg features: Int): Unit = synchronized(this) {
        availableFeatures.addAll(features.toList())
    }

    @JvmStatic
    public fun makeFeaturesUnavailable(vararg features: Int): Unit = synchronized(this) {
        availableFeatures.removeAll(features.toSet())
    }

    /** Stores records as written by [packageName]; returns their new ids. */
    @JvmStatic
    public fun insertAs(packageName: String, records: List<Record>): List<String> =
        store(records) { packageName }

    @JvmStatic
    public fun insertAs(packageName: String, vararg records: Record): List<String> =
        insertAs(packageName, records.toList())

    /** Everything stored, in insertion order. */
    @JvmStatic
    public fun storedRecords(): List<Record> = synchronized(this) { stored.map { it.record } }

    /**
     * Back to the initial state: no records, permissions, features or page tokens; SDK_AVAILABLE.
     * Also happens by itself when Robolectric's Application changes (a new one for each test), as
     * Robolectric runs no @Resetter for a shadow registered through `shadows=`.
     */
    @JvmStatic
    public fun reset(): Unit = synchronized(this) {
        state = State(RuntimeEnvironment.getApplication())
    }

    // ---- provider side: the members the SDK calls -----------------------------------------

    override val permissionController: PermissionController get() = this

    override val features: HealthConnectFeatures = object : HealthConnectFeatures {
        override fun getFeatureStatus(feature: Int): Int = synchronized(this@InMemoryHealthConnect) {
            if (feature in availableFeatures) {
                HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
            } else {
                HealthConnectFeatures.FEATURE_STATUS_UNAVAILABLE
            }
        }
    }

    override suspend fun getGrantedPermissions(): Set<String> = synchronized(this) { granted.toSet() }

    override suspend fun insertRecords(records: List<Record>): InsertRecordsResponse =
        InsertRecordsResponse(
            store(records) { record ->
                record.metadata.dataOrigin.packageName.ifEmpty {
                    RuntimeEnvironment.getApplication().packageName
                }
            },
        )

    override suspend fun <T : Record> readRecords(request: ReadRecordsRequest<T>): ReadRecordsResponse<T> =
        synchronized(this) {
            requireReadPermission(request.recordType)
            val key = ReadKey(request.recordType, request.timeRangeFilter, request.dataOriginFilter, request.ascendingOrder)
            var order = compareBy<Stored>({ span(it.record).first }, { it.sequence })
            if (!request.ascendingOrder) order = order.reversed()
            var selection = select(request.recordType, request.timeRangeFilter, request.dataOriginFilter)
                .sortedWith(order)
            request.pageToken?.let { token ->
                val cursor = pageTokens[token]
                    ?: throw IllegalArgumentException("Unknown page token: $token")
                require(cursor.key == key) { "Page token $token was issued for a different request" }
                selection = selection.filter { order.compare(it, cursor.last) > 0 }
            }
            val page = selection.take(request.pageSize)
            val nextToken = if (selection.size > page.size) {
                "page-${pageTokens.size + 1}".also { pageTokens[it] = Cursor(key, page.last()) }
            } else {
                null
            }
            @Suppress("UNCHECKED_CAST")
            ReadRecordsResponse(page.map { it.record as T }, nextToken)
        }

    override suspend fun aggregate(request: AggregateRequest): AggregationResult = synchronized(this) {
        @Suppress("UNCHECKED_CAST")
        val metrics = request.field("metrics") as Set<AggregateMetric<*>>
        val range = request.field("timeRangeFilter") as TimeRangeFilter
        @Suppress("UNCHECKED_CAST")
        val origins = request.field("dataOriginFilter") as Set<DataOrigin>
        val longs = mutableMapOf<String, Long>()
        val doubles = mutableMapOf<String, Double>()
        val usedOrigins = mutableSetOf<DataOrigin>()
        for (metric in metrics) {
            val sum = sums[metric.metricKey]
                ?: throw UnsupportedOperationException("Aggregate metric ${metric.metricKey} not supported")
            requireReadPermission(sum.recordType)
            val counted = select(sum.recordType, range, origins)
            if (counted.isEmpty()) continue
            val total = counted.sumOf { sum.value(it.record) * shareInside(it.record, range) }
            if (sum.isLong) longs[metric.metricKey] = Math.round(total) else doubles[metric.metricKey] = total
            counted.mapTo(usedOrigins) { it.record.metadata.dataOrigin }
        }
        AggregationResult(longs, doubles, usedOrigins)
    }

    // ---- everything else -------------------------------------------------------------------

    override suspend fun revokeAllPermissions(): Unit = unsupported("revokeAllPermissions")
    override suspend fun updateRecords(records: List<Record>): Unit = unsupported("updateRecords")
    override suspend fun deleteRecords(
        recordType: KClass<out Record>,
        recordIdsList: List<String>,
        clientRecordIdsList: List<String>,
    ): Unit = unsupported("deleteRecords")
    override suspend fun deleteRecords(recordType: KClass<out Record>, timeRangeFilter: TimeRangeFilter): Unit =
        unsupported("deleteRecords")
    override suspend fun <T : Record> readRecord(recordType: KClass<T>, recordId: String): ReadRecordResponse<T> =
        unsupported("readRecord")
    override suspend fun aggregateGroupByDuration(
        request: AggregateGroupByDurationRequest,
    ): List<AggregationResultGroupedByDuration> = unsupported("aggregateGroupByDuration")
    override suspend fun aggregateGroupByPeriod(
        request: AggregateGroupByPeriodRequest,
    ): List<AggregationResultGroupedByPeriod> = unsupported("aggregateGroupByPeriod")
    override suspend fun getChangesToken(request: ChangesTokenRequest): String = unsupported("getChangesToken")
    override suspend fun getChanges(changesToken: String): ChangesResponse = unsupported("getChanges")

    // ---- internals -------------------------------------------------------------------------

    private class Stored(val record: Record, val sequence: Long)
    private data class ReadKey(val type: KClass<*>, val range: TimeRangeFilter, val origins: Set<DataOrigin>, val ascending: Boolean)
    private class Cursor(val key: ReadKey, val last: Stored)
    private class Sum(val recordType: KClass<out Record>, val isLong: Boolean, val value: (Record) -> Double)

    private class State(val application: Application) {
        var status = HealthConnectClient.SDK_AVAILABLE
        val stored = mutableListOf<Stored>()
        val granted = mutableSetOf<String>()
        val availableFeatures = mutableSetOf<Int>()
        val pageTokens = mutableMapOf<String, Cursor>()
        var nextSequence = 0L
    }

    private var state: State? = null

    /** The state of the current test (its Application), begun afresh for each new one. */
    private fun current(): State {
        val application = RuntimeEnvironment.getApplication()
        return state?.takeIf { it.application === application } ?: State(application).also { state = it }
    }

    private val stored get() = current().stored
    private val granted get() = current().granted
    private val availableFeatures get() = current().availableFeatures
    private val pageTokens get() = current().pageTokens

    private val sums = mapOf(
        StepsRecord.COUNT_TOTAL.metricKey to Sum(StepsRecord::class, true) { (it as StepsRecord).count.toDouble() },
        DistanceRecord.DISTANCE_TOTAL.metricKey to Sum(DistanceRecord::class, false) { (it as DistanceRecord).distance.inMeters },
        ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL.metricKey to
            Sum(ActiveCaloriesBurnedRecord::class, false) { (it as ActiveCaloriesBurnedRecord).energy.inKilocalories },
        TotalCaloriesBurnedRecord.ENERGY_TOTAL.metricKey to
            Sum(TotalCaloriesBurnedRecord::class, false) { (it as TotalCaloriesBurnedRecord).energy.inKilocalories },
    )

    private fun <T> unsupported(member: String): T =
        throw UnsupportedOperationException("In-memory Health Connect does not implement $member")

    private fun store(records: List<Record>, origin: (Record) -> String): List<String> = synchronized(this) {
        records.forEach { record ->
            span(record) // rejects records without a time
            require(stored.none { it.record === record } && records.count { it === record } == 1) {
                "Record object inserted twice: $record"
            }
        }
        records.map { record ->
            val id = UUID.randomUUID().toString()
            record.setMetadata(record.metadata.copyWith(id, DataOrigin(origin(record))))
            stored += Stored(record, current().nextSequence++)
            id
        }
    }

    private fun requireReadPermission(type: KClass<out Record>) {
        // connect-client 1.1.0 knows no read permission for record types it doesn't ship (e.g. the
        // ActivityIntensityRecord stand-in): those are read unchecked.
        val permission = runCatching { HealthPermission.getReadPermission(type) }.getOrNull() ?: return
        if (permission !in granted) throw SecurityException("Caller doesn't hold $permission")
    }

    private fun select(type: KClass<*>, range: TimeRangeFilter, origins: Set<DataOrigin>): List<Stored> {
        if (range.localStartTime != null || range.localEndTime != null) {
            throw UnsupportedOperationException("Local-time filters are not supported")
        }
        return stored.filter { entry ->
            val (start, end) = span(entry.record)
            entry.record.javaClass == type.java &&
                (origins.isEmpty() || entry.record.metadata.dataOrigin in origins) &&
                (range.endTime == null || start < range.endTime) &&
                (range.startTime == null || end > range.startTime || (start == end && start >= range.startTime))
        }
    }

    /** Share of an interval record's duration inside the range (1 for instantaneous and zero-length). */
    private fun shareInside(record: Record, range: TimeRangeFilter): Double {
        val (start, end) = span(record)
        if (start == end) return 1.0
        val from = maxOf(start, range.startTime ?: start)
        val to = minOf(end, range.endTime ?: end)
        return Duration.between(from, to).toNanos().toDouble() / Duration.between(start, end).toNanos()
    }

    /**
     * (startTime, endTime) of an interval record, (time, time) of an instantaneous one. Read through
     * the public getters: IntervalRecord and InstantaneousRecord are Kotlin-internal in 1.1.0, and
     * this also covers stand-in record classes.
     */
    private fun span(record: Record): Pair<Instant, Instant> {
        fun time(name: String) = runCatching { record.javaClass.getMethod(name).invoke(record) as Instant }.getOrNull()
        val start = time("getStartTime")
        val end = time("getEndTime")
        if (start != null && end != null) return start to end
        val time = time("getTime") ?: throw IllegalArgumentException("Record has no time: ${record.javaClass.name}")
        return time to time
    }

    /** Metadata's constructor is Kotlin-internal in 1.1.0: reached by reflection. */
    private fun Metadata.copyWith(id: String, origin: DataOrigin): Metadata =
        Metadata::class.java.getDeclaredConstructor(
            Int::class.javaPrimitiveType, String::class.java, DataOrigin::class.java, Instant::class.java,
            String::class.java, Long::class.javaPrimitiveType, Device::class.java,
        ).newInstance(recordingMethod, id, origin, Instant.now(), clientRecordId, clientRecordVersion, device)

    /** Records are immutable: the stored record object gets the rebuilt metadata in its field. */
    private fun Record.setMetadata(metadata: Metadata) {
        var type: Class<*>? = javaClass
        while (type != null) {
            type.declaredFields.firstOrNull { it.type == Metadata::class.java }?.let { field ->
                field.isAccessible = true
                field.set(this, metadata)
                return
            }
            type = type.superclass
        }
        throw IllegalArgumentException("No metadata field on ${javaClass.name}")
    }

    private fun AggregateRequest.field(name: String): Any? =
        AggregateRequest::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this)
}
