/*
 * Runs a collector block for one value on the given dispatcher, letting the caller's own
 * cancellation propagate while a cancellation raised only inside the block is turned into an
 * IllegalStateException.
 */
package com.velmeto.dtrac.sdk.internal

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

suspend fun <T> collectOn(
    dispatcher: CoroutineDispatcher,
    value: T,
    block: suspend (T) -> Unit,
): Unit =
    try {
        withContext(dispatcher) { block(value) }
    } catch (e: CancellationException) {
        // If this coroutine is still active, the cancellation came from the consumer side.
        currentCoroutineContext().ensureActive()
        throw IllegalStateException("Consumer cancelled while collection remains active", e)
    }
