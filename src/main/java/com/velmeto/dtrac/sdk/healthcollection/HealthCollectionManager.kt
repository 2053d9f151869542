/*
 * Requests health-data access for a collection configuration and, when access is available, saves
 * a new schedule session and enqueues WorkManager work for it. requestCollection normalizes the
 * configuration and asks a HealthClient2 for access. It records failures or a BLOCKED or FAILED
 * phase only while its generation still matches the manager's and isCurrentRequest holds.
 * startCollection runs under NonCancellable and changes the manager's session, store and state
 * inside manager.lock. If scheduling throws, it rolls back only the session it created.
 */
package com.velmeto.dtrac.sdk.healthcollection

import androidx.work.BackoffPolicy
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.Operation
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.velmeto.dtrac.sdk.collection.CollectionFailureStage
import com.velmeto.dtrac.sdk.collector.CollectionRequestSupersededException
import com.velmeto.dtrac.sdk.health.HealthAccess
import com.velmeto.dtrac.sdk.health.HealthStatus
import com.velmeto.dtrac.sdk.internal.HealthClient2
import com.velmeto.dtrac.sdk.internal.SavedHealthSchedule
import com.velmeto.dtrac.sdk.internal.awaitOperation
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

private suspend fun requestCollection(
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
        // use closes the client after the access request, including when requestAccess throws.
        manager.healthClientProvider().use { client: HealthClient2 ->
            client.requestAccess(normalized.types)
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
                    reason = access.status,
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
                configuration = configuration,
            )
            startedToken = session.token
            manager.sessionStore.saveSchedule(session)
            manager.session = session
            // Cancels the job tied to any previous session before the new state is published.
            manager.collectionJob?.cancel()
            manager.mutableState.value = HealthCollectionState(
                enabled = true,
                phase = HealthCollectionPhase.SCHEDULED,
                configuration = configuration,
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
        operations.forEach { it.awaitOperation() }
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
                manager.sessionStore.saveSchedule(null, preserveCursor = false)
                manager.collectionJob?.cancel()
                manager.mutableState.value = HealthCollectionState(
                    phase = HealthCollectionPhase.FAILED,
                    reason = HealthStatus.FAILED,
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
