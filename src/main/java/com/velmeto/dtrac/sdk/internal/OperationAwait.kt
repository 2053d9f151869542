/*
 * Suspends until a WorkManager Operation's result future completes, then resumes normally on
 * success or with the thrown exception on failure.
 */
package com.velmeto.dtrac.sdk.internal

import androidx.work.Operation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun Operation.await() = awaitResult()

internal suspend fun Operation.awaitResult() {
    suspendCancellableCoroutine<Unit> { cont ->
        result.addListener({
            try {
                result.get()
                // The isActive check skips resuming a coroutine that was cancelled while it
                // waited.
                if (cont.isActive) cont.resume(Unit)
            } catch (error: Exception) {
                if (cont.isActive) cont.resumeWithException(error)
            }
        }, DirectExecutor)
    }
}
