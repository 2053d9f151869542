/*
 * Records timed sessions into a bounded in-memory history and publishes a fresh snapshot through a
 * StateFlow after every change. Sessions open only while recording is on, and only one can be
 * active at a time. Closing a session takes start and end from the wall clock and duration from
 * the nano clock. When the history is full, the oldest session is dropped and counted as evicted,
 * and drain hands over the history and clears it.
 */
package com.velmeto.dtrac.sdk.internal

import com.velmeto.dtrac.sdk.usage.UsageEndReason
import com.velmeto.dtrac.sdk.usage.UsageSession
import com.velmeto.dtrac.sdk.usage.UsageSnapshot
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class UsageTracker(private val capacity: Int, private val wallClock: () -> Instant, private val nanoClock: () -> Long) {
    init { require(capacity in 1..10_000) }
    private val sessions = ArrayDeque<UsageSession>()
    private var active: Active? = null
    private var evicted = 0L
    private var recording = false
    private val mutable = MutableStateFlow(UsageSnapshot())
    val state: StateFlow<UsageSnapshot> = mutable.asStateFlow()
    val isRecording: Boolean get() = recording

    fun start() { recording = true; publish() }
    fun openSession(partial: Boolean) { if (!recording || active != null) return; active = Active(wallClock(), nanoClock(), partial); publish() }
    /**
     * A session is marked changed when its wall-clock span and nano-clock duration differ by more
     * than a second, for example a 10-minute session whose wall end jumped 5 minutes ahead.
     */
    fun closeSession(reason: UsageEndReason) { val current = active ?: return; val endedAt = wallClock(); val duration = current.elapsed(); val changed = Duration.between(current.wall, endedAt).minus(duration).abs() > Duration.ofSeconds(1); if (sessions.size == capacity) { sessions.removeFirst(); evicted++ }; sessions.addLast(UsageSession(current.wall, endedAt, duration, current.partial, changed, reason)); active = null; publish() }
    fun stop(reason: UsageEndReason) { closeSession(reason); recording = false; publish() }
    fun snapshot() = UsageSnapshot(recording, sessions.toList(), active?.wall, active?.elapsed(), evicted)
    fun drain(): List<UsageSession> { val result = sessions.toList(); sessions.clear(); publish(); return result }
    /**
     * A nano reading below the start value is clamped, so the duration is never negative.
     */
    private fun Active.elapsed(): Duration = Duration.ofNanos((nanoClock() - elapsed).coerceAtLeast(0L))
    private fun publish() { mutable.value = snapshot() }
    private data class Active(val wall: Instant, val elapsed: Long, val partial: Boolean)
}
