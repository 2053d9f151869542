/*
 * Turns a sequence of telephony call states into finished-call records. Each observe call compares
 * the new state with lastState. RINGING and OFFHOOK open or extend a tracked call by filling
 * stateStartTime, direction, wasInCall and offhookTime. IDLE turns that state into a
 * CallObservation and clears it, and UNKNOWN clears it without reporting anything. The tracker
 * holds no locks, so states must be fed one at a time and in the order they occurred.
 */
package com.velmeto.dtrac.sdk.internal;

import com.velmeto.dtrac.sdk.sensor.CallDirection;
import com.velmeto.dtrac.sdk.sensor.CallObservation;
import com.velmeto.dtrac.sdk.sensor.CallOutcome;
import com.velmeto.dtrac.sdk.sensor.CallState;
import com.velmeto.dtrac.sdk.sensor.CallStateSample;

import java.time.Duration;
import java.time.Instant;

public final class CallStateTracker {
    /**
     * Null until the first observe call; that null is what marks the first sample as initial.
     */
    public CallState lastState;
    public Instant stateStartTime;
    /**
     * Elapsed-realtime nanoseconds of the first OFFHOOK in the tracked call; null at IDLE means
     * the call never went off hook.
     */
    public Long offhookTime;
    public CallDirection direction = CallDirection.UNKNOWN;
    public boolean wasInCall;
    /**
     * Set when a second RINGING arrives during a tracked call; it forces a null duration and an
     * UNKNOWN outcome.
     */
    public boolean ambiguous;

    /**
     * Folds a call-state change into the running call. When the call returns to IDLE the
     * returned sample carries the finished call as an observation.
     */
    public final CallStateSample observe(CallState state, Instant observedAt, long stateElapsedRealtimeNanos,
            int subscriptionId) {
        CallState previous = this.lastState;
        CallObservation observation = null;
        // A repeated state leaves all tracking fields alone; only the returned sample reflects it.
        if (state != previous) {
            switch (state) {
                case RINGING:
                    if (this.stateStartTime == null) {
                        this.stateStartTime = observedAt;
                        // True whenever previous is not IDLE, including a null previous on the
                        // first sample and UNKNOWN.
                        this.wasInCall = previous != CallState.IDLE;
                        this.direction = CallDirection.INCOMING;
                        break;
                    }
                    // Ringing while a call is already tracked makes direction and duration unreliable.
                    this.ambiguous = true;
                    this.direction = CallDirection.UNKNOWN;
                    break;
                case OFFHOOK:
                    if (this.stateStartTime == null) {
                        this.stateStartTime = observedAt;
                        this.wasInCall = previous != CallState.IDLE;
                        // Going off-hook straight from idle is taken as an outgoing call.
                        this.direction = previous == CallState.IDLE
                                ? CallDirection.OUTGOING_INFERRED
                                : CallDirection.UNKNOWN;
                    }
                    // Only the first off-hook time is kept, so a later OFFHOOK in the same call
                    // does not restart the duration.
                    if (this.offhookTime == null) {
                        this.offhookTime = stateElapsedRealtimeNanos;
                    }
                    break;
                case IDLE: {
                    Instant startedAt = this.stateStartTime;
                    if (startedAt != null) {
                        Long offhook = this.offhookTime;
                        Duration duration;
                        // Example: off hook at 1_000_000_000 ns and idle at 61_000_000_000 ns
                        // gives 60 s; a negative difference is clamped to zero.
                        if (this.ambiguous || offhook == null) {
                            duration = null;
                        } else {
                            duration = Duration.ofNanos(
                                    Math.max(stateElapsedRealtimeNanos - offhook.longValue(), 0L));
                        }
                        CallOutcome outcome;
                        if (this.ambiguous) {
                            outcome = CallOutcome.UNKNOWN;
                        } else if (this.offhookTime != null) {
                            outcome = CallOutcome.OFFHOOK_ENDED;
                        } else {
                            outcome = CallOutcome.RINGING_ENDED_WITHOUT_OFFHOOK;
                        }
                        observation = new CallObservation(this.direction, startedAt, observedAt, duration,
                                this.wasInCall, outcome);
                    }
                    // Cleared even when nothing was tracked, so the next RINGING or OFFHOOK always
                    // starts a fresh call.
                    this.stateStartTime = null;
                    this.offhookTime = null;
                    this.direction = CallDirection.UNKNOWN;
                    this.wasInCall = false;
                    this.ambiguous = false;
                    break;
                }
                // Drops any call in progress without an observation, so a following IDLE reports
                // nothing.
                case UNKNOWN:
                    this.stateStartTime = null;
                    this.offhookTime = null;
                    this.direction = CallDirection.UNKNOWN;
                    this.wasInCall = false;
                    this.ambiguous = false;
                    break;
            }
        }
        this.lastState = state;
        // The observation is non-null only on the IDLE change that closes a tracked call.
        return new CallStateSample(observedAt, stateElapsedRealtimeNanos, subscriptionId, state, previous,
                previous == null, observation);
    }
}
