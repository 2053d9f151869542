/*
 * Turns Android call-state, signal-strength and screen/battery broadcasts into cold Flows of
 * samples, each built on a callbackFlow that registers a platform listener when collection starts
 * and unregisters it when collection stops. Each registration's teardown is wrapped by
 * addReleaseHandler and kept in a shared set, so close() can end every live collection at once
 * with a CLOSED failure. Producers run on the main dispatcher and feed a 64-slot buffer. Emitters
 * check that the channel still accepts sends before building a sample. close() must be called on
 * the main thread, and any collection started after it fails at once.
 */
package com.velmeto.dtrac.sdk.internal

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.telephony.PhoneStateListener
import android.telephony.SignalStrength
import android.telephony.TelephonyManager
import com.velmeto.dtrac.sdk.sensor.CallState
import com.velmeto.dtrac.sdk.sensor.ScreenStateEvent
import com.velmeto.dtrac.sdk.sensor.ScreenStateSample
import com.velmeto.dtrac.sdk.sensor.SensorCollectionException
import com.velmeto.dtrac.sdk.sensor.SensorFailure
import com.velmeto.dtrac.sdk.sensor.TelephonySignalSample
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class TelephonySensor(
    private val context: Context,
) : AutoCloseable {
    /**
     * Teardown closures for live collections. They are added by producers running on Main and
     * iterated by close(), which is checked to be on the main thread, so every access stays on one
     * thread.
     */
    private val releaseHandlers = mutableSetOf<() -> Unit>()

    /**
     * Never reset once set, so a closed sensor cannot be reused.
     */
    private var isClosed = false

    /**
     * A fresh tracker is made per collection, so each collector has its own call-state history.
     */
    fun callStateFlow(): Flow<Any> =
        telephonyFlow(requirePermission = true) { manager, subscriptionId, scope ->
            val callStateTracker = CallStateTracker()
            listenCallState(manager) { state ->
                emitCallState(
                    scope = scope,
                    callStateTracker = callStateTracker,
                    subscriptionId = subscriptionId,
                    rawState = state,
                )
            }
        }

    /**
     * No phone-state permission is required to start, unlike call state.
     */
    fun signalStrengthFlow(): Flow<Any> =
        telephonyFlow(requirePermission = false) { manager, subscriptionId, scope ->
            listenSignalStrength(manager) { strength ->
                emitSignalSample(
                    scope = scope,
                    subscriptionId = subscriptionId,
                    strength = strength,
                )
            }
        }

    fun screenStateFlow(snapshotIntervalMillis: Long): Flow<Any> {
        // Out-of-range values throw IllegalArgumentException at call time, before anything is
        // collected.
        require(snapshotIntervalMillis in 1_000L..86_400_000L) {
            "snapshotIntervalMillis must be 1 second to 1 day"
        }

        return callbackFlow {
            checkNotClosed()

            val powerManager =
                context.getSystemService(PowerManager::class.java)
                    ?: throw SensorCollectionException(SensorFailure.UNAVAILABLE)

            // May be null; samples then report keyguardLocked as null instead of failing.
            val keyguardManager = context.getSystemService(KeyguardManager::class.java)

            val receiver = ScreenStateReceiver(
                scope = this,
                powerManager = powerManager,
                keyguardManager = keyguardManager,
            )

            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_USER_PRESENT)
            }

            try {
                // On Android 13+ the receiver is registered as not exported; protected system
                // broadcasts such as screen on/off still reach it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(
                        receiver,
                        filter,
                        Context.RECEIVER_NOT_EXPORTED,
                    )
                } else {
                    context.registerReceiver(receiver, filter)
                }
            } catch (throwable: Exception) {
                throw SensorSupport.toSensorException(throwable)
            }

            // Unregisters the receiver, then closes the channel with CLOSED even if unregistering
            // throws, while the producer is active. When awaitClose triggers it after
            // cancellation, the producer is no longer active and no CLOSED is set, so the
            // collection ends as a plain cancellation; when SDK close() triggers it, this is what
            // ends the collector.
            val release = addReleaseHandler {
                try {
                    context.unregisterReceiver(receiver)
                } finally {
                    if (isActive) close(SensorCollectionException(SensorFailure.CLOSED))
                }
            }

            // Sends current state right after registering, so collectors need not wait for the
            // next screen broadcast.
            emitScreenStateEvent(
                scope = this,
                powerManager = powerManager,
                keyguardManager = keyguardManager,
                event = ScreenStateEvent.INITIAL,
            )

            // Delay comes first, so with 60_000 ms the snapshots follow INITIAL at about 60 s, 120
            // s and so on. Inside launch, `this` is a plain CoroutineScope, hence
            // this@callbackFlow for the channel.
            val snapshotJob = launch {
                while (isActive) {
                    delay(snapshotIntervalMillis)
                    emitScreenStateEvent(
                        scope = this@callbackFlow,
                        powerManager = powerManager,
                        keyguardManager = keyguardManager,
                        event = ScreenStateEvent.SNAPSHOT,
                    )
                }
            }

            // The snapshot loop is cancelled before the receiver is released, so no snapshot is
            // attempted after unregistering.
            awaitClose {
                snapshotJob.cancel()
                release()
            }
        }
            .buffer(capacity = CALLBACK_BUFFER_CAPACITY)
            .flowOn(Dispatchers.Main.immediate)
    }

    /**
     * Calling off the main thread throws IllegalStateException. Repeat calls return early.
     */
    override fun close() {
        check(Looper.myLooper() == Looper.getMainLooper()) {
            "Close SDK on the main thread"
        }

        if (isClosed) {
            return
        }

        isClosed = true
        // Iterates a copy because each handler removes itself from releaseHandlers while running.
        releaseHandlers.toList().forEach { releaseHandler ->
            releaseHandler()
        }
    }

    /**
     * Shared skeleton for both telephony flows; start registers a listener and must return the
     * function that unregisters it.
     */
    private fun telephonyFlow(
        requirePermission: Boolean,
        start: (manager: TelephonyManager, subscriptionId: Int, scope: ProducerScope<Any>) -> () -> Unit,
    ): Flow<Any> = callbackFlow {
        checkNotClosed()

        // Checked before the lookup so a missing permission surfaces as PERMISSION_REQUIRED, not
        // as a converted lookup error.
        if (requirePermission && !SensorSupport.hasPhoneStatePermission(context)) {
            throw SensorCollectionException(SensorFailure.PERMISSION_REQUIRED)
        }

        // Lookup exceptions are converted; a null result means no usable telephony and fails with
        // UNAVAILABLE.
        val telephonyRegistration = try {
            SensorSupport.findDefaultTelephony(
                context,
                requirePermission,
            )
        } catch (throwable: Exception) {
            throw SensorSupport.toSensorException(throwable)
        }
            ?: throw SensorCollectionException(SensorFailure.UNAVAILABLE)

        val (manager, subscriptionId) = telephonyRegistration
        // If start throws, no release handler is added and the flow fails with the converted
        // exception.
        val unregister = try {
            start(manager, subscriptionId, this)
        } catch (throwable: Exception) {
            throw SensorSupport.toSensorException(throwable)
        }

        val release = addReleaseHandler {
            try {
                unregister()
            } finally {
                if (isActive) close(SensorCollectionException(SensorFailure.CLOSED))
            }
        }

        // Runs the release when the collector cancels or the channel is closed; after a
        // cancellation the producer is no longer active, so the release sets no CLOSED.
        awaitClose(release)
    }
        .buffer(capacity = CALLBACK_BUFFER_CAPACITY)
        .flowOn(Dispatchers.Main.immediate)

    private fun emitCallState(
        scope: ProducerScope<Any>,
        callStateTracker: CallStateTracker,
        subscriptionId: Int,
        rawState: Int,
    ) {
        // Drops callbacks that arrive after the channel has closed.
        if (!isOpenForSend(scope)) {
            return
        }

        // Rechecked on every event, so a revoked permission ends the flow with PERMISSION_REQUIRED
        // instead of emitting.
        if (!SensorSupport.hasPhoneStatePermission(context)) {
            scope.close(SensorCollectionException(SensorFailure.PERMISSION_REQUIRED))
            return
        }

        // Any raw value other than the three platform constants maps to UNKNOWN.
        val callState = when (rawState) {
            TelephonyManager.CALL_STATE_IDLE -> CallState.IDLE
            TelephonyManager.CALL_STATE_RINGING -> CallState.RINGING
            TelephonyManager.CALL_STATE_OFFHOOK -> CallState.OFFHOOK
            else -> CallState.UNKNOWN
        }

        val event = callStateTracker.observe(
            callState,
            Instant.now(),
            SystemClock.elapsedRealtimeNanos(),
            subscriptionId,
        )

        SensorSupport.sendOrCloseOnOverflow(scope, event)
    }

    private fun emitSignalSample(
        scope: ProducerScope<Any>,
        subscriptionId: Int,
        strength: SignalStrength,
    ) {
        if (!isOpenForSend(scope)) {
            return
        }

        // Levels outside 0..4 are sent as null: 3 is kept, while -1 or 5 becomes null.
        val rawSignalLevel = strength.level
        val sample = TelephonySignalSample(
            observedAt = Instant.now(),
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos(),
            subscriptionId = subscriptionId,
            level = rawSignalLevel.takeIf { level -> level in 0..4 },
        )

        SensorSupport.sendOrCloseOnOverflow(scope, sample)
    }

    private fun emitScreenStateEvent(
        scope: ProducerScope<Any>,
        powerManager: PowerManager,
        keyguardManager: KeyguardManager?,
        event: ScreenStateEvent,
    ) {
        // Shared with screen samples: it only tests that the channel is still open.
        if (!isOpenForSend(scope)) {
            return
        }

        // Passing a null receiver returns the current sticky intent, or null if there is none.
        try {
            // Reads the sticky battery broadcast without registering a receiver.
            val batteryIntent = context.registerReceiver(
                null,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED),
            )

            // A missing intent or extra yields -1, which the checks below reject.
            val level = batteryIntent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
            val scale = batteryIntent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
            // Level 45 with scale 100 gives 45.0 and level 3 with scale 4 gives 75.0. A scale of
            // 0, or a level above the scale, gives null.
            val batteryPercent = if (scale > 0 && level >= 0 && level <= scale) {
                level * 100f / scale.toFloat()
            } else {
                null
            }

            // Status codes outside the UNKNOWN..FULL range are reported as null.
            val batteryStatus = batteryIntent
                ?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                ?.takeIf { status ->
                    status in BatteryManager.BATTERY_STATUS_UNKNOWN..BatteryManager.BATTERY_STATUS_FULL
                }

            val sample = ScreenStateSample(
                observedAt = Instant.now(),
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos(),
                event = event,
                interactive = powerManager.isInteractive,
                keyguardLocked = keyguardManager?.isKeyguardLocked,
                batteryPercent = batteryPercent,
                batteryStatus = batteryStatus,
            )

            SensorSupport.sendOrCloseOnOverflow(scope, sample)
        } catch (throwable: Exception) {
            // Any failure ends this flow with a converted exception rather than propagating into
            // the receiver or the snapshot coroutine.
            scope.close(SensorSupport.toSensorException(throwable))
        }
    }

    /**
     * Reports only whether the channel is closed for send, not how full the buffer is.
     */
    private fun isOpenForSend(
        scope: ProducerScope<Any>,
    ): Boolean = !scope.isClosedForSend


    private fun listenCallState(
        manager: TelephonyManager,
        onState: (rawState: Int) -> Unit,
    ): () -> Unit {
        // Android 12+ uses the TelephonyCallback route; older versions use the deprecated
        // PhoneStateListener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return TelephonyCallbacks.INSTANCE.registerCallStateCallback(
                context,
                manager,
                onState,
            )
        }

        @Suppress("DEPRECATION")
        val listener = CallStateListener(onState)

        @Suppress("DEPRECATION")
        try {
            // On failure, deregistration is attempted and its own error ignored, then the original
            // exception is rethrown for telephonyFlow to convert.
            manager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
        } catch (th: Exception) {
            runCatching { manager.listen(listener, PhoneStateListener.LISTEN_NONE) }
            throw th
        }

        // This closure is what telephonyFlow wraps as the release handler.
        @Suppress("DEPRECATION")
        return { manager.listen(listener, PhoneStateListener.LISTEN_NONE) }
    }

    private fun listenSignalStrength(
        manager: TelephonyManager,
        onStrength: (SignalStrength) -> Unit,
    ): () -> Unit {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return TelephonyCallbacks.INSTANCE.registerSignalStrengthCallback(
                context,
                manager,
                onStrength,
            )
        }

        @Suppress("DEPRECATION")
        val listener = SignalStrengthListener(onStrength)

        @Suppress("DEPRECATION")
        try {
            // Same failure handling as the call-state registration.
            manager.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS)
        } catch (th: Exception) {
            runCatching { manager.listen(listener, PhoneStateListener.LISTEN_NONE) }
            throw th
        }

        @Suppress("DEPRECATION")
        return { manager.listen(listener, PhoneStateListener.LISTEN_NONE) }
    }

    // Wraps onRelease so it runs at most once, either when called or when the SDK is closed.
    private fun addReleaseHandler(onRelease: () -> Unit): () -> Unit {
        // Per-registration flag; the lateinit lets the lambda refer to itself so it can remove
        // itself from the set.
        var isReleased = false

        lateinit var releaseOnceHandler: () -> Unit

        releaseOnceHandler = {
            if (!isReleased) {
                isReleased = true
                // Removed before onRelease runs, so a second call, from awaitClose or from
                // close(), does nothing.
                releaseHandlers.remove(releaseOnceHandler)

                // Errors are swallowed so one failing teardown cannot stop close() from running
                // the remaining handlers.
                runCatching {
                    onRelease()
                }
            }
        }

        releaseHandlers += releaseOnceHandler
        return releaseOnceHandler
    }

    /**
     * Runs at the start of each collection, so flows created before close() but collected after it
     * still fail.
     */
    private fun checkNotClosed() {
        if (isClosed) {
            throw SensorCollectionException(SensorFailure.CLOSED)
        }
    }

    @Suppress("DEPRECATION")
    private class CallStateListener(
        private val onState: (rawState: Int) -> Unit,
    ) : PhoneStateListener() {
        override fun onCallStateChanged(
            state: Int,
            phoneNumber: String?,
        ) {
            // Only the raw state is forwarded; the phone number is ignored.
            onState(state)
        }
    }

    @Suppress("DEPRECATION")
    private class SignalStrengthListener(
        private val onStrength: (SignalStrength) -> Unit,
    ) : PhoneStateListener() {
        override fun onSignalStrengthsChanged(strength: SignalStrength?) {
            // A null strength is dropped without emitting.
            strength?.let(onStrength)
        }
    }

    /**
     * An inner class so it can call the outer emitScreenStateEvent with the flow's channel.
     */
    private inner class ScreenStateReceiver(
        private val scope: ProducerScope<Any>,
        private val powerManager: PowerManager,
        private val keyguardManager: KeyguardManager?,
    ) : BroadcastReceiver() {
        override fun onReceive(
            context: Context?,
            intent: Intent?,
        ) {
            // Any other or missing action returns without emitting.
            val event = when (intent?.action) {
                Intent.ACTION_SCREEN_ON -> ScreenStateEvent.SCREEN_ON
                Intent.ACTION_SCREEN_OFF -> ScreenStateEvent.SCREEN_OFF
                Intent.ACTION_USER_PRESENT -> ScreenStateEvent.USER_PRESENT
                else -> return
            }

            emitScreenStateEvent(
                scope = scope,
                powerManager = powerManager,
                keyguardManager = keyguardManager,
                event = event,
            )
        }
    }

    private companion object {
        /**
         * Holds up to 64 samples between the main-thread callbacks and a slower collector.
         */
        const val CALLBACK_BUFFER_CAPACITY = 64
    }
}
