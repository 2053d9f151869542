/*
 * Wraps a HealthCollectionManager behind a one-way closed flag that every call checks first. Once
 * the client is closed, start returns CLOSED, refresh returns false, stop does nothing and
 * setConsumer throws. The state, failure and delivery flows are read straight from the manager.
 * start takes a new generation from the manager and passes a check that turns false once the
 * client closes.
 */
package com.velmeto.dtrac.sdk.healthcollection

import android.content.Context
import com.velmeto.dtrac.sdk.collection.CollectionDeliveryState
import com.velmeto.dtrac.sdk.collection.CollectionFailure
import com.velmeto.dtrac.sdk.health.HealthAccess
import com.velmeto.dtrac.sdk.health.HealthStatus
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.StateFlow

class HealthCollectionClient internal constructor(
    private val runtime: HealthCollectionManager,
) : AutoCloseable {
    constructor(context: Context) : this(HealthCollectionManager.getInstance(context))

    private val closed = AtomicBoolean(false)
    val state: StateFlow<HealthCollectionState> get() = runtime.state
    val lastFailure: StateFlow<CollectionFailure?> get() = runtime.failure
    val deliveryState: StateFlow<CollectionDeliveryState> get() = runtime.delivery

    fun setConsumer(consumer: (suspend (HealthCollectionBatch) -> Unit)?) {
        if (closed.get()) throw IllegalStateException("Health collection client is closed")
        runtime.setDeliveryCallback(consumer)
    }

    suspend fun start(config: HealthCollectionConfig): HealthAccess {
        if (closed.get()) return HealthAccess(HealthStatus.CLOSED)
        val ownerGeneration = runtime.nextGeneration()
        // Collection stays active only while this client is open.
        return requestCollection(config, runtime, ownerGeneration) { !closed.get() }
    }

    suspend fun refresh(): Boolean = if (closed.get()) false else runtime.scheduleAndAwait()

    suspend fun stop() {
        if (!closed.get()) runtime.cancelWorkAndAwait()
    }

    override fun close() {
        // compareAndSet makes reset run only once, even when close is called repeatedly or from
        // several threads at the same time.
        if (closed.compareAndSet(false, true)) runtime.reset()
    }
}
