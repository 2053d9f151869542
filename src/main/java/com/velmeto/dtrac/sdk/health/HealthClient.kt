/*
 * Wraps Health Connect access for reading raw records and aggregated activity totals, and turns
 * every failure except coroutine cancellation into a status value instead of a thrown exception.
 * Both data reads go through runProtected, which checks the closed flag, then the SDK status, then
 * feature availability, then granted permissions, and only then hands the client to the read. The
 * volatile closed flag is the one piece of shared state. Because it is re-checked between pages,
 * after the permission lookup and after the read, a call still in flight when close runs ends as
 * CLOSED. inspect runs the same pre-checks but reads no data.
 */
package com.velmeto.dtrac.sdk.health

import android.content.Context
import androidx.activity.result.contract.ActivityResultContract
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.velmeto.dtrac.sdk.internal.HealthClientClosedException
import com.velmeto.dtrac.sdk.internal.PagedRecordReader
import com.velmeto.dtrac.sdk.internal.QueryLimitExceededException
import java.time.Clock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * The factory and status lambdas are called again on every public call, so the SDK status is
 * evaluated fresh each time and no client is held in a field; the clock supplies every readAt
 * stamp.
 */
public class HealthClient internal constructor(
  private val clientFactory: () -> HealthConnectClient,
  private val sdkStatus: () -> Int,
  private val clock: Clock = Clock.systemUTC(),
) : AutoCloseable {
  /**
   * Volatile so that a close() on one thread is seen by reads suspended on other threads; nothing
   * sets it back to false, so closing is final.
   */
  @Volatile
  private var closed = false

  /**
   * Both lambdas capture the given context and resolve applicationContext each time they run.
   */
  public constructor(context: Context) : this(
    clientFactory = { HealthConnectClient.getOrCreate(context.applicationContext) },
    sdkStatus = { HealthConnectClient.getSdkStatus(context.applicationContext) },
  )

  public fun permissionContract(): ActivityResultContract<Set<String>, Set<String>> {
    return PermissionController.createRequestPermissionResultContract()
  }

  /**
   * buildSet merges duplicates, so for example Steps and Distance with background = true give at
   * most three permission strings.
   */
  public fun requiredPermissions(
    types: Set<HealthType<*>>,
    background: Boolean = false,
    extendedHistory: Boolean = false,
  ): Set<String> {
    return buildSet {
      addAll(types.map { it.getReadPermission() })
      if (background) add(BACKGROUND_READ_PERMISSION)
      if (extendedHistory) add(HISTORY_READ_PERMISSION)
    }
  }

  public suspend fun inspect(
    types: Set<HealthType<*>>,
    background: Boolean = false,
    extendedHistory: Boolean = false,
  ): HealthAccess {
    // A return inside the try exits inspect directly, so the early CLOSED and SDK results skip the
    // catch blocks.
    return try {
      if (closed) return HealthAccess(HealthStatus.CLOSED)
      // A non-null result means the SDK cannot be used, and it is returned before any client is
      // created.
      checkSdkStatus()?.let { status -> return HealthAccess(status) }
      val client = clientFactory()
      checkPermissions(client, types, background, extendedHistory)
    } catch (exception: CancellationException) {
      // Cancellation is rethrown before the generic catch so that coroutine cancellation still
      // propagates instead of becoming FAILED.
      throw exception
    } catch (exception: Exception) {
      val status = if (exception is HealthClientClosedException) {
        HealthStatus.CLOSED
      } else {
        HealthStatus.FAILED
      }
      HealthAccess(status = status, cause = exception)
    }
  }

  public suspend fun <T : Record> read(
    type: HealthType<T>,
    query: HealthQuery,
  ): HealthResult<List<T>> {
    // Records are read page by page, and PagedRecordReader is given the query's record and page
    // caps; a QueryLimitExceededException it throws becomes LIMIT_EXCEEDED in runProtected.
    return runProtected(setOf(type), query) { client ->
      val records = PagedRecordReader.readAllPages(
        maxRecords = query.maxRecords,
        maxPages = query.maxPages,
      ) { pageToken ->
        throwIfClosed()
        val request = ReadRecordsRequest(
          recordType = type.recordClass,
          timeRangeFilter = TimeRangeFilter.between(query.range.start, query.range.end),
          dataOriginFilter = query.originPackages.mapTo(mutableSetOf(), ::DataOrigin),
          pageSize = query.pageSize,
          pageToken = pageToken,
        )
        val response = client.readRecords(request)
        response.records to response.pageToken
      }
      // An empty list gives NO_DATA rather than an error. latestRecordTime is the largest value
      // type.latestTime returns across the records, or null if none returns one.
      HealthResult(
        status = if (records.isEmpty()) HealthStatus.NO_DATA else HealthStatus.AVAILABLE,
        data = records,
        readAt = clock.instant(),
        query = query,
        latestRecordTime = records.mapNotNull(type.latestTime).maxOrNull(),
        originPackages = records.mapTo(mutableSetOf()) { it.metadata.dataOrigin.packageName },
      )
    }
  }

  public suspend fun activityTotals(
    query: HealthQuery,
    types: Set<HealthType<*>> = setOf(
      HealthType.Steps,
      HealthType.Distance,
      HealthType.ActiveCalories,
      HealthType.TotalCalories,
    ),
  ): HealthResult<ActivityTotals> {
    // This require runs outside runProtected, so a bad type set throws IllegalArgumentException to
    // the caller instead of being returned as FAILED.
    require(types.isNotEmpty() && types.all { it in metrics }) { "Select activity total types only" }
    return runProtected(types, query) { client ->
      val selectedMetrics = types.mapTo(mutableSetOf()) { metrics.getValue(it) }
      val request = AggregateRequest(
        metrics = selectedMetrics,
        timeRangeFilter = TimeRangeFilter.between(query.range.start, query.range.end),
        dataOriginFilter = query.originPackages.mapTo(mutableSetOf(), ::DataOrigin),
      )
      val aggregate = client.aggregate(request)
      // Any metric that was not selected or has no data reads as null, so totals can be partly
      // filled.
      val totals = ActivityTotals(
        steps = aggregate[StepsRecord.COUNT_TOTAL],
        distanceMeters = aggregate[DistanceRecord.DISTANCE_TOTAL]?.inMeters,
        activeKilocalories = aggregate[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.inKilocalories,
        totalKilocalories = aggregate[TotalCaloriesBurnedRecord.ENERGY_TOTAL]?.inKilocalories,
      )
      // At least one selected metric present is enough; with only steps found, the status is
      // AVAILABLE while distance and calories stay null.
      HealthResult(
        status = if (types.any { aggregate.contains(metrics.getValue(it)) }) {
          HealthStatus.AVAILABLE
        } else {
          HealthStatus.NO_DATA
        },
        data = totals,
        readAt = clock.instant(),
        query = query,
        originPackages = aggregate.dataOrigins.mapTo(mutableSetOf(), DataOrigin::packageName),
      )
    }
  }

  /**
   * Only sets the flag; operations already in progress notice it at their next throwIfClosed
   * check.
   */
  override fun close() {
    closed = true
  }

  /**
   * The pre-checks run in a fixed order, and each one that fails returns its own status without
   * touching data.
   */
  private suspend fun <T> runProtected(
    types: Set<HealthType<*>>,
    query: HealthQuery,
    operation: suspend (HealthConnectClient) -> HealthResult<T>,
  ): HealthResult<T> {
    return try {
      throwIfClosed()
      checkSdkStatus()?.let { status ->
        return HealthResult(status, readAt = clock.instant(), query = query)
      }
      val client = clientFactory()
      val access = checkPermissions(client, types, query.background, query.extendedHistory)
      // Covers FEATURE_UNAVAILABLE as well as PERMISSION_REQUIRED; missingPermissions lists what
      // the caller still has to request.
      if (access.status != HealthStatus.AVAILABLE) {
        return HealthResult(
          status = access.status,
          readAt = clock.instant(),
          query = query,
          missingPermissions = access.missingPermissions,
        )
      }
      // The checks after the read discard a finished result: close() during the read yields
      // CLOSED, and cancellation is thrown instead of returned.
      operation(client).also {
        throwIfClosed()
        currentCoroutineContext().ensureActive()
      }
    } catch (exception: CancellationException) {
      throw exception
    } catch (exception: Exception) {
      // A SecurityException thrown by a client call is reported as PERMISSION_REQUIRED, and other
      // exceptions as FAILED.
      HealthResult(
        status = when (exception) {
          is HealthClientClosedException -> HealthStatus.CLOSED
          is QueryLimitExceededException -> HealthStatus.LIMIT_EXCEEDED
          is SecurityException -> HealthStatus.PERMISSION_REQUIRED
          else -> HealthStatus.FAILED
        },
        readAt = clock.instant(),
        query = query,
        cause = exception,
      )
    }
  }

  /**
   * Any status code other than the two named ones maps to UNAVAILABLE.
   */
  private fun checkSdkStatus(): HealthStatus? {
    return when (sdkStatus()) {
      HealthConnectClient.SDK_AVAILABLE -> null
      HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED ->
        HealthStatus.PROVIDER_UPDATE_REQUIRED
      else -> HealthStatus.UNAVAILABLE
    }
  }

  private suspend fun checkPermissions(
    client: HealthConnectClient,
    types: Set<HealthType<*>>,
    background: Boolean,
    extendedHistory: Boolean,
  ): HealthAccess {
    val features = buildSet {
      addAll(types.mapNotNull(HealthType<*>::feature))
      if (background) add(HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND)
      if (extendedHistory) add(HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_HISTORY)
    }
    // The first feature that is not available ends the check before granted permissions are
    // queried.
    features.forEach { feature ->
      if (client.features.getFeatureStatus(feature) !=
        HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
      ) {
        return HealthAccess(HealthStatus.FEATURE_UNAVAILABLE)
      }
    }
    val granted = client.permissionController.getGrantedPermissions()
    // Set difference: any permission in the required set but absent from the granted set counts as
    // missing.
    val missing = requiredPermissions(types, background, extendedHistory) - granted
    // A close() during the permission query ends up as an exception, which inspect and
    // runProtected both map to CLOSED.
    throwIfClosed()
    return HealthAccess(
      status = if (missing.isEmpty()) HealthStatus.AVAILABLE else HealthStatus.PERMISSION_REQUIRED,
      grantedPermissions = granted,
      missingPermissions = missing,
    )
  }

  private fun throwIfClosed() {
    if (closed) throw HealthClientClosedException()
  }

  /**
   * The metrics map also decides which types activityTotals accepts, because of the require check
   * there.
   */
  private companion object {
    const val BACKGROUND_READ_PERMISSION =
      "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND"
    const val HISTORY_READ_PERMISSION =
      "android.permission.health.READ_HEALTH_DATA_HISTORY"

    // Aggregate metric used for each activity total type.
    val metrics = mapOf<HealthType<*>, AggregateMetric<*>>(
      HealthType.Steps to StepsRecord.COUNT_TOTAL,
      HealthType.Distance to DistanceRecord.DISTANCE_TOTAL,
      HealthType.ActiveCalories to ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL,
      HealthType.TotalCalories to TotalCaloriesBurnedRecord.ENERGY_TOTAL,
    )
  }
}
