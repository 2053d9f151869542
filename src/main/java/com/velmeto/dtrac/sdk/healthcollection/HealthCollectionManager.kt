/*
 * Coordinates background health-data collection for one saved session at a time. collect requests
 * permissions, stores a new session with a random token, and enqueues unique WorkManager work
 * keyed by that token; stopSession clears the session and cancels work by tag. runCollection takes
 * a token, reads each configured type over a lookback window, persists attempt and completion
 * times, and updates the state, failure and delivery flows before handing the batch to a
 * registered callback. Mutable fields are guarded by lock, while the mutex only keeps runs from
 * overlapping. A generation counter lets a stop or newer request invalidate an older collect still
 * waiting on permissions.
 */
package com.velmeto.dtrac.sdk.healthcollection

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.Operation
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.velmeto.dtrac.sdk.TimeRange
import com.velmeto.dtrac.sdk.collection.CollectionDeliveryState
import com.velmeto.dtrac.sdk.collection.CollectionFailure
import com.velmeto.dtrac.sdk.collection.CollectionFailureStage
import com.velmeto.dtrac.sdk.collector.CollectionRequestSupersededException
import com.velmeto.dtrac.sdk.health.HealthAccess
import com.velmeto.dtrac.sdk.health.HealthQuery
import com.velmeto.dtrac.sdk.health.HealthResult
import com.velmeto.dtrac.sdk.health.HealthStatus
import com.velmeto.dtrac.sdk.health.HealthType
import com.velmeto.dtrac.sdk.internal.BatchOutcome
import com.velmeto.dtrac.sdk.internal.CollectionConfigStore
import com.velmeto.dtrac.sdk.internal.HealthClientReader
import com.velmeto.dtrac.sdk.internal.HealthReader
import com.velmeto.dtrac.sdk.internal.SavedHealthSchedule
import com.velmeto.dtrac.sdk.internal.awaitResult
import com.velmeto.dtrac.sdk.internal.collectOn
import java.time.Clock
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * readerFactory is called once per use, so each permission request or run gets its own reader,
 * which is closed afterwards; all timestamps come from clock.
 */
internal class HealthCollectionManager(
    context: Context,
    internal val readerFactory: () -> HealthReader = { createHealthClient(context) },
    internal val workManagerProvider: () -> WorkManager = { workManagerFor(context) },
    private val clock: Clock = Clock.systemUTC(),
) {
    // Guards session, generation, collectionJob, activeSessionId and the state-flow writes; it is
    // held only for short sections that never suspend.
    internal val lock = Any()
    internal val sessionStore = CollectionConfigStore(context.applicationContext)
    // Restored from the store at construction, so a saved schedule resumes with its token and
    // times; null means there is no session.
    internal var session: SavedHealthSchedule? = sessionStore.loadSchedule()
    // Bumped by stopSession and nextGeneration; collect compares it with the value its caller
    // obtained to drop stale requests.
    internal var generation = 0L
    // Job of the run currently reading; it is cancelled when a session is replaced or stopped.
    internal var collectionJob: Job? = null
    private var activeSessionId: String? = null
    // Only taken with tryLock and never awaited, so an overlapping run returns at once instead of
    // queuing.
    private val mutex = Mutex()

    // A restored session starts enabled and SCHEDULED with its saved times and issue; otherwise
    // the default state applies.
    internal val mutableState = MutableStateFlow(
        session?.let {
            HealthCollectionState(
                enabled = true,
                phase = HealthCollectionPhase.SCHEDULED,
                config = it.config,
                lastAttemptAt = it.attemptedAt,
                lastCompletedAt = it.completedAt,
                issue = it.issue,
            )
        } ?: HealthCollectionState(),
    )
    val state = mutableState.asStateFlow()

    internal val mutableFailure = MutableStateFlow<CollectionFailure?>(null)
    val failure = mutableFailure.asStateFlow()

    private val mutableDelivery = MutableStateFlow(CollectionDeliveryState())
    val delivery = mutableDelivery.asStateFlow()

    @Volatile
    private var deliveryCallback: (suspend (HealthCollectionBatch) -> Unit)? = null

    // After a stop or replacement, every earlier token returns false.
    fun isActiveSession(sessionId: String): Boolean = synchronized(lock) {
        session?.token == sessionId
    }

    // Permissions are requested before taking the lock because the call suspends. Example: the
    // caller takes generation 3, reset bumps it to 4 while the request is pending, and the check
    // below returns the access without saving or enqueuing anything.
    suspend fun collect(
        config: HealthCollectionConfig,
        generation: Long,
        continueWhen: () -> Boolean,
    ): HealthAccess = withContext(Dispatchers.IO) {
        val access = readerFactory().use { reader ->
            reader.requestPermissions(config.types.toSet())
        }
        val operation = synchronized(lock) {
            // A stop or a newer request since the caller took its generation wins.
            if (this@HealthCollectionManager.generation != generation || !continueWhen()) {
                // This early return skips awaitResult, but the caller still receives the access
                // result.
                return@withContext access
            }
            // Cancels a read still running for the previous session; that run's later token checks
            // then fail.
            collectionJob?.cancel()
            val scheduled = SavedHealthSchedule(
                config = config,
                token = UUID.randomUUID().toString(),
                attemptedAt = null,
                completedAt = null,
                issue = null,
            )
            // The session is persisted before the in-memory swap; if saving throws, session is
            // unchanged and nothing is enqueued.
            sessionStore.saveSchedule(scheduled)
            session = scheduled
            mutableFailure.value = null
            // A cause from the permission request is recorded as a HEALTH_READ failure even though
            // the session is still scheduled.
            access.cause?.let { recordFailure(CollectionFailureStage.HEALTH_READ, it) }
            mutableState.value = HealthCollectionState(
                enabled = true,
                phase = HealthCollectionPhase.SCHEDULED,
                config = config,
            )
            // Enqueued while the lock is held, so a stop cannot run between storing the token and
            // enqueuing its work; the Operation is awaited outside the lock.
            enqueueRefresh(workManagerProvider(), scheduled.token)
        }
        operation.awaitResult()
        access
    }

    // Re-enqueues work for the current token; with KEEP, pending work under the same name is left
    // in place. Returns false when there is no session.
    suspend fun scheduleAndAwait(): Boolean = withContext(Dispatchers.IO) {
        val operation = synchronized(lock) {
            val current = session ?: return@withContext false
            val manager = workManagerProvider()
            enqueueRefresh(manager, current.token)
        }
        operation.awaitResult()
        true
    }

    suspend fun cancelWorkAndAwait() {
        // stopSession saves null with clearBatches = false; this second save, with default
        // arguments, runs only if no newer session or stop has happened since. NonCancellable lets
        // the save and the wait finish even if the caller is cancelled.
        val (stoppedGeneration, operation) = stopSession()
        withContext(NonCancellable + Dispatchers.IO) {
            synchronized(lock) {
                if (generation == stoppedGeneration && session == null) {
                    sessionStore.saveSchedule(null)
                }
            }
            operation?.awaitResult()
        }
    }

    // Unlike cancelWorkAndAwait, this neither waits for the cancellation nor repeats the store
    // save.
    fun reset() {
        stopSession()
        setDeliveryCallback(null)
    }

    // consumerRegistered in the delivery flow tracks whether a callback is set.
    fun setDeliveryCallback(callback: (suspend (HealthCollectionBatch) -> Unit)?) = synchronized(lock) {
        deliveryCallback = callback
        mutableDelivery.value = mutableDelivery.value.copy(consumerRegistered = callback != null)
    }

    internal suspend fun runCollection(sessionId: String): BatchOutcome {
        // Another run holds the mutex: only a different session's run is worth retrying.
        if (!mutex.tryLock()) return synchronized(lock) {
            // Example: while a run for token A holds the mutex, a second run for A sees
            // activeSessionId A and is SKIPPED. If the holder is an old run for token B, the newer
            // A run gets RETRY and runs again after backoff.
            if (session?.token != sessionId) {
                BatchOutcome.SKIPPED
            } else if (activeSessionId == sessionId) {
                BatchOutcome.SKIPPED
            } else {
                BatchOutcome.RETRY
            }
        }

        // Remembered so that finally clears collectionJob only if no newer run has replaced it.
        val job = currentCoroutineContext()[Job]
        // Changed to HEALTH_DELIVERY just before the callback, so the catch attributes a failure
        // to the step that threw.
        var stage = CollectionFailureStage.HEALTH_READ
        return try {
            val currentSession = synchronized(lock) {
                // This return still runs finally, which unlocks the mutex.
                val current = session?.takeIf { it.token == sessionId } ?: return BatchOutcome.SKIPPED
                collectionJob = job
                activeSessionId = sessionId
                // attemptedAt is saved before any reading, so the attempt stays on record even if
                // the read never finishes.
                current.copy(attemptedAt = clock.instant(), issue = null).also {
                    sessionStore.saveSchedule(it)
                    session = it
                    mutableState.value = mutableState.value.copy(
                        phase = HealthCollectionPhase.READING,
                        lastAttemptAt = it.attemptedAt,
                        issue = null,
                    )
                }
            }

            readerFactory().use { client ->
                val access = client.requestPermissions(emptySet())
                currentCoroutineContext().ensureActive()
                if (access.status != HealthStatus.AVAILABLE) {
                    access.cause?.let {
                        synchronized(lock) {
                            if (isActiveSession(sessionId)) recordFailure(stage, it)
                        }
                    }
                    updateStatus(sessionId, access.status)
                    // FAILED is retried; any other non-AVAILABLE status completes the work and
                    // leaves the phase BLOCKED through updateStatus.
                    return if (access.status == HealthStatus.FAILED) BatchOutcome.RETRY else BatchOutcome.COMPLETE
                }

                val config = currentSession.config
                val completedAt = clock.instant()
                // Example: with a 24-hour lookback at 10:00, the window starts at 10:00 the
                // previous day. The batch's completedAt uses finishedAt instead.
                val range = TimeRange(
                    start = completedAt.minus(config.lookback),
                    end = completedAt,
                )
                val query = HealthQuery(
                    range = range,
                    originPackages = config.originPackages,
                    background = true,
                    maxRecords = config.maxRecordsPerType,
                    maxPages = config.maxPagesPerType,
                )
                // A linked map keeps results in config.types order, and the issue selection below
                // depends on that order.
                val results = linkedMapOf<HealthType<*>, HealthResult<*>>()
                config.types.forEach { type ->
                    currentCoroutineContext().ensureActive()
                    // Checked before each type, so a stop or new session ends the read before the
                    // remaining types.
                    if (!isActiveSession(sessionId)) return BatchOutcome.SKIPPED
                    results[type] = client.read(type, query)
                }
                currentCoroutineContext().ensureActive()

                val finishedAt = clock.instant()
                // The first status that is neither data nor an empty result becomes the session's issue.
                val status = results.values.firstNotNullOfOrNull { result ->
                    result.status.takeIf { it != HealthStatus.AVAILABLE && it != HealthStatus.NO_DATA }
                }
                val batch = HealthCollectionBatch(
                    startedAt = currentSession.attemptedAt!!,
                    completedAt = finishedAt,
                    query = query,
                    results = results.toMap(),
                )
                // If the session was stopped or replaced during the reads, nothing is persisted
                // and the run is SKIPPED.
                val accepted = synchronized(lock) {
                    val current = session?.takeIf { it.token == sessionId } ?: return@synchronized false
                    val updated = current.copy(
                        completedAt = finishedAt,
                        issue = status,
                    )
                    sessionStore.saveSchedule(updated)
                    session = updated
                    // Only the first cause among the results is recorded, still under HEALTH_READ.
                    results.values.firstNotNullOfOrNull { it.cause }?.let { recordFailure(stage, it) }
                    mutableState.value = mutableState.value.copy(
                        phase = HealthCollectionPhase.SCHEDULED,
                        lastCompletedAt = finishedAt,
                        lastBatch = batch,
                        issue = status,
                    )
                    true
                }
                if (!accepted) return BatchOutcome.SKIPPED
                currentCoroutineContext().ensureActive()
                if (!isActiveSession(sessionId)) return BatchOutcome.SKIPPED
                // The batch is already saved and published here, so a throwing callback is
                // recorded under HEALTH_DELIVERY, and the catch sets FAILED and returns RETRY.
                deliveryCallback?.let { callback ->
                    stage = CollectionFailureStage.HEALTH_DELIVERY
                    collectOn(Dispatchers.Default, batch, callback)
                    currentCoroutineContext().ensureActive()
                    // The count rises only if the callback returned and the session is still
                    // active.
                    synchronized(lock) {
                        if (isActiveSession(sessionId)) {
                            mutableDelivery.value = mutableDelivery.value.copy(
                                deliveredCount = mutableDelivery.value.deliveredCount + 1,
                                lastDeliveredAt = clock.instant(),
                            )
                        }
                    }
                }

                // A partial failure still delivers the batch but returns RETRY if any type FAILED.
                if (results.values.any { it.status == HealthStatus.FAILED }) BatchOutcome.RETRY else BatchOutcome.COMPLETE
            }
        } catch (exception: CancellationException) {
            // Rethrown so that cancellation from a stop or a replaced session is never recorded as
            // a failure.
            throw exception
        } catch (exception: Exception) {
            // If the exception came from a cancelled job, this throws instead of recording it.
            currentCoroutineContext().ensureActive()
            synchronized(lock) {
                if (isActiveSession(sessionId)) recordFailure(stage, exception)
            }
            updateStatus(sessionId, HealthStatus.FAILED)
            BatchOutcome.RETRY
        } finally {
            // A READING phase left by an early return or an exception goes back to SCHEDULED,
            // unless updateStatus has already set FAILED or BLOCKED.
            synchronized(lock) {
                if (collectionJob == job) {
                    collectionJob = null
                    activeSessionId = null
                }
                if (isActiveSession(sessionId) && mutableState.value.phase == HealthCollectionPhase.READING) {
                    mutableState.value = mutableState.value.copy(phase = HealthCollectionPhase.SCHEDULED)
                }
            }
            // The mutex is released last, so the next run finds collectionJob and activeSessionId
            // already cleared.
            mutex.unlock()
        }
    }

    internal fun enqueueRefresh(
        workManager: WorkManager,
        sessionId: String,
    ): Operation {
        // One unique name per token, so work for different sessions never collides and KEEP only
        // removes duplicates within a session.
        val name = "${WorkName}.$sessionId"
        val request = OneTimeWorkRequestBuilder<HealthCollectionWorker>()
            .setInputData(workDataOf("dtrac_health_session" to sessionId))
            .addTag(sessionId)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 2, TimeUnit.MINUTES)
            .build()
        return workManager.enqueueUniqueWork(name, ExistingWorkPolicy.KEEP, request)
    }

    // Always bumps generation and disables the state, even with no session; the Operation is null
    // when there was nothing to cancel.
    private fun stopSession(): Pair<Long, Operation?> = synchronized(lock) {
        val stopped = session
        generation += 1L
        session = null
        sessionStore.saveSchedule(null, false)
        collectionJob?.cancel()
        mutableState.value = mutableState.value.copy(
            enabled = false,
            phase = HealthCollectionPhase.DISABLED,
            config = null,
            issue = null,
        )
        generation to stopped?.let { workManagerProvider().cancelAllWorkByTag(it.token) }
    }

    private fun updateStatus(
        sessionId: String,
        status: HealthStatus,
    ) {
        synchronized(lock) {
            val current = session?.takeIf { it.token == sessionId } ?: return
            val updated = current.copy(issue = status)
            // A failed save is ignored, so the in-memory status still updates.
            runCatching { sessionStore.saveSchedule(updated) }
            session = updated
            mutableState.value = mutableState.value.copy(
                phase = if (status == HealthStatus.FAILED) {
                    HealthCollectionPhase.FAILED
                } else {
                    HealthCollectionPhase.BLOCKED
                },
                issue = status,
            )
        }
    }

    internal fun recordFailure(
        stage: CollectionFailureStage,
        cause: Exception,
    ) {
        // Only the latest failure is kept; each call replaces the one before.
        mutableFailure.value = CollectionFailure(
            stage = stage,
            occurredAt = clock.instant(),
            cause = cause,
        )
    }

    // Callers take this value before collect; any later stop or nextGeneration call makes it
    // stale.
    fun nextGeneration(): Long = synchronized(lock) {
        generation += 1L
        generation
    }

    companion object {
        private const val WorkName = "dtrac.health.refresh.v1"

        /**
         * When a different application context is passed, the cached manager is replaced.
         */
        private var cachedInstance: Pair<Context, HealthCollectionManager>? = null

        @Synchronized
        fun getInstance(context: Context): HealthCollectionManager {
            val applicationContext = context.applicationContext
            cachedInstance?.let { (cachedContext, manager) ->
                if (cachedContext === applicationContext) return manager
            }
            return HealthCollectionManager(applicationContext).also {
                cachedInstance = applicationContext to it
            }
        }

        private fun createHealthClient(context: Context): HealthClientReader = HealthClientReader(context.applicationContext)

        private fun workManagerFor(context: Context): WorkManager = WorkManager.getInstance(context.applicationContext)
    }
}

/*
 * Requests health-data access for a collection configuration and, when access is available, saves
 * a new schedule session and enqueues WorkManager work for it. requestCollection normalizes the
 * configuration and asks a HealthReader for access. It records failures or a BLOCKED or FAILED
 * phase only while its generation still matches the manager's and isCurrentRequest holds.
 * startCollection runs under NonCancellable and changes the manager's session, store and state
 * inside manager.lock. If scheduling throws, it rolls back only the session it created.
 */
internal suspend fun requestCollection(
    configuration: HealthCollectionConfig,
    manager: HealthCollectionManager,
    generation: Long,
    isCurrentRequest: () -> Boolean,
): HealthAccess {
    // toSet drops duplicate types and origin packages, so the saved configuration holds each entry
    // once.
    val normalized = configuration.copy(
        types = configuration.types.toSet(),
        originPackages = configuration.originPackages.toSet(),
    )
    val access = try {
        // use closes the client after the access request, including when requestPermissions throws.
        manager.readerFactory().use { client: HealthReader ->
            client.requestPermissions(normalized.types)
        }
    } catch (cancellation: CancellationException) {
        // Cancellation is rethrown here so the generic Exception branch below never records it as
        // a collection failure.
        throw cancellation
    } catch (exception: Exception) {
        synchronized(manager.lock) {
            // A superseded request must not overwrite the failure or state of a newer one, so both
            // the generation and isCurrentRequest are checked.
            if (generation == manager.generation && isCurrentRequest()) {
                manager.recordFailure(CollectionFailureStage.HEALTH_START, exception)
            }
        }
        return HealthAccess(HealthStatus.FAILED, cause = exception)
    }
    // If cancelled while waiting for access, stop here before any state change or scheduling.
    coroutineContext.ensureActive()
    if (access.status != HealthStatus.AVAILABLE) {
        synchronized(manager.lock) {
            if (generation == manager.generation && isCurrentRequest()) {
                val cause = access.cause
                if (cause != null) {
                    manager.recordFailure(CollectionFailureStage.HEALTH_START, cause)
                }
            }
            // The phase changes only when no session is running, so an active schedule keeps its
            // state; FAILED maps to FAILED and any other non-available status to BLOCKED.
            if (generation == manager.generation && manager.session == null && isCurrentRequest()) {
                manager.mutableState.value = manager.mutableState.value.copy(
                    phase = if (access.status == HealthStatus.FAILED) {
                        HealthCollectionPhase.FAILED
                    } else {
                        HealthCollectionPhase.BLOCKED
                    },
                    issue = access.status,
                )
            }
        }
        return access
    }
    // Scheduling must complete even if the calling coroutine is cancelled.
    return withContext(NonCancellable) {
        startCollection(manager, isCurrentRequest, access, generation, normalized)
    }
}

private suspend fun startCollection(
    manager: HealthCollectionManager,
    isCurrentRequest: () -> Boolean,
    access: HealthAccess,
    generation: Long,
    configuration: HealthCollectionConfig,
): HealthAccess {
    // Holds the token created below so the catch block can tell its own session from one started
    // later.
    var startedToken: String? = null
    return try {
        val operations = synchronized(manager.lock) {
            // Null from the lock means the request was superseded; the caller turns it into a
            // CLOSED result.
            if (generation != manager.generation || !isCurrentRequest()) {
                return@synchronized null
            }
            manager.mutableFailure.value = null
            val session = SavedHealthSchedule(
                token = UUID.randomUUID().toString(),
                config = configuration,
            )
            startedToken = session.token
            manager.sessionStore.saveSchedule(session)
            manager.session = session
            // Cancels the job tied to any previous session before the new state is published.
            manager.collectionJob?.cancel()
            manager.mutableState.value = HealthCollectionState(
                enabled = true,
                phase = HealthCollectionPhase.SCHEDULED,
                config = configuration,
            )

            val workManager: WorkManager = manager.workManagerProvider()
            // Period and initial delay are both the interval, so with a 15-minute interval the
            // first periodic run comes about 15 minutes after enqueueing; failed runs back off
            // exponentially from 2 minutes.
            val periodicRequest = PeriodicWorkRequest.Builder(
                HealthCollectionWorker::class.java,
                configuration.interval.toMillis(),
                TimeUnit.MILLISECONDS,
            )
                .setInitialDelay(configuration.interval.toMillis(), TimeUnit.MILLISECONDS)
                .setInputData(workDataOf("dtrac_health_session" to session.token))
                .addTag(session.token)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 2, TimeUnit.MINUTES)
                .build()
            // CANCEL_AND_REENQUEUE replaces any periodic work already queued under this unique
            // name.
            val periodicOperation = workManager.enqueueUniquePeriodicWork(
                "dtrac.health.periodic.v1",
                ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE,
                periodicRequest,
            )
            val refreshOperation = manager.enqueueRefresh(workManager, session.token)
            listOf<Operation>(periodicOperation, refreshOperation)
        }
        // The superseded cause is attached only if this request is still current, meaning only the
        // generation moved on.
        if (operations == null) {
            return HealthAccess(
                HealthStatus.CLOSED,
                cause = if (isCurrentRequest()) CollectionRequestSupersededException() else null,
            )
        }
        // Operations are awaited after the lock is released, so other callers are not blocked
        // while WorkManager finishes.
        operations.forEach { it.awaitResult() }
        access
    } catch (exception: Exception) {
        synchronized(manager.lock) {
            val staleRequest = generation != manager.generation || !isCurrentRequest()
            if (!staleRequest) {
                manager.recordFailure(CollectionFailureStage.HEALTH_START, exception)
            }
            // Rolls back only when the current session is still the one this call created.
            if (manager.session?.token == startedToken && startedToken != null) {
                manager.session = null
                manager.sessionStore.saveSchedule(null, false)
                manager.collectionJob?.cancel()
                manager.mutableState.value = HealthCollectionState(
                    phase = HealthCollectionPhase.FAILED,
                    issue = HealthStatus.FAILED,
                )
                // runCatching keeps a failing cancel from escaping the catch block, so the FAILED
                // result is still returned.
                runCatching {
                    manager.workManagerProvider().cancelAllWorkByTag(startedToken!!)
                }
            }
        }
        HealthAccess(HealthStatus.FAILED, cause = exception)
    }
}
