/*
 * Records app foreground sessions by registering a process-wide lifecycle observer that feeds
 * UsageTracker, which holds the session state and publishes it as a StateFlow. The observer's
 * onStart opens a session and its onStop closes one with BACKGROUND. stop and close unregister the
 * observer and end any open session with their own reason. Every public call must run on the main
 * thread, and after close any later start throws.
 */
package com.velmeto.dtrac.sdk.usage

import android.os.Looper
import android.os.SystemClock
import androidx.annotation.MainThread
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.velmeto.dtrac.sdk.internal.UsageTracker
import kotlinx.coroutines.flow.StateFlow
import java.time.Instant

/** Tracks app foreground sessions from the process lifecycle. */
public class AppUsageTracker(
    maxSessions: Int,
) : AutoCloseable {
    /**
     * UsageTracker receives maxSessions unchanged, plus a wall clock and the elapsed-realtime
     * clock.
     */
    private val tracker = UsageTracker(maxSessions, WallClock, ElapsedClock)
    private val lifecycle = ProcessLifecycleOwner.get().lifecycle
    private var closed = false
    private var attaching = false

    public val state: StateFlow<UsageSnapshot> get() = tracker.state

    @MainThread
    public fun start() {
        checkMainThread()
        if (closed) throw IllegalStateException("SDK is closed")
        // Calling start again while already recording does nothing.
        if (tracker.isRecording) return
        tracker.start()
        // addObserver immediately replays the current lifecycle state to a new observer, so
        // onStart can fire inside this call if the app is already in the foreground.
        attaching = true
        try {
            lifecycle.addObserver(observer)
        } finally {
            // The finally block clears the flag even if addObserver throws, so later onStart
            // callbacks are never marked as mid-session.
            attaching = false
        }
    }

    @MainThread
    public fun stop() {
        checkMainThread()
        lifecycle.removeObserver(observer)
        tracker.stop(UsageEndReason.TRACKING_STOPPED)
    }

    @MainThread
    public fun snapshot(): UsageSnapshot {
        checkMainThread()
        return tracker.snapshot()
    }

    @MainThread
    public fun drainCompleted(): List<UsageSession> {
        checkMainThread()
        return tracker.drain()
    }

    @MainThread
    override fun close() {
        checkMainThread()
        // Repeated close calls return here, so the SDK_CLOSED stop runs only once.
        if (closed) return
        closed = true
        lifecycle.removeObserver(observer)
        tracker.stop(UsageEndReason.SDK_CLOSED)
    }

    private fun checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw IllegalStateException("Use appUsage on the main thread")
        }
    }

    private val observer = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            // This is true only during start's addObserver call, so only a session already in
            // progress at that moment is flagged.
            tracker.openSession(partial = attaching)
        }

        override fun onStop(owner: LifecycleOwner) {
            tracker.closeSession(UsageEndReason.BACKGROUND)
        }
    }

    private object WallClock : () -> Instant {
        override fun invoke(): Instant = Instant.now()
    }

    private object ElapsedClock : () -> Long {
        override fun invoke(): Long = SystemClock.elapsedRealtimeNanos()
    }
}
