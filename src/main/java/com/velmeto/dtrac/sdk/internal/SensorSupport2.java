/*
 * Static helpers for collectors that convert elapsed-realtime event timestamps to wall-clock
 * instants and push events into a producer channel without suspending. The class holds no state,
 * and the two shorter-named methods only delegate, so they behave exactly like the longer-named
 * ones.
 */
package com.velmeto.dtrac.sdk.internal;

import android.os.SystemClock;

import com.velmeto.dtrac.sdk.sensor.SensorCollectionException;
import com.velmeto.dtrac.sdk.sensor.SensorFailure;

import java.time.Instant;

import kotlinx.coroutines.channels.ChannelResult;
import kotlinx.coroutines.channels.ProducerScope;

/**
 * Helpers shared by collectors. Sensor timestamps share their origin with
 * {@link SystemClock#elapsedRealtimeNanos()}, so an event timestamp is mapped onto a wall-clock
 * instant by subtracting its age on the elapsed-realtime axis. Producer sends are non-blocking;
 * on buffer pressure the producer is closed with {@link SensorFailure#BUFFER_OVERFLOW}.
 */
public abstract class SensorSupport2 {

    /**
     * Maps a timestamp on the elapsed-realtime axis onto {@code instant}, which is taken to
     * correspond to the current elapsed-realtime value.
     */
    public static final Instant shiftToWallClock(long elapsedRealtimeNanos, Instant instant) {
        // The age is the current elapsed-realtime minus the event's. For example, now at
        // 5_000_000_000 and an event at 4_000_000_000 gives 1_000_000_000 ns, so the result is one
        // second before instant. Because the clock is read here, instant should be captured just
        // before this call.
        Instant shifted = instant.minusNanos(SystemClock.elapsedRealtimeNanos() - elapsedRealtimeNanos);
        return shifted;
    }

    /**
     * Sends without suspending; if the buffer is full (and the channel is not already closed),
     * the producer is closed with a buffer-overflow failure.
     */
    public static final void sendOrCloseOnOverflow(ProducerScope scope, Object event) {
        // A failed send on an already closed channel drops the event without closing again; a
        // successful send does nothing further.
        if (!scope.isClosedForSend() && !scope.offer(event)) {
            scope.close(new SensorCollectionException(SensorFailure.BUFFER_OVERFLOW, null));
            return;
        }
    }

    public static final void sendOrClose(ProducerScope scope, Object event) {
        sendOrCloseOnOverflow(scope, event);
    }

    /**
     * Delegates directly, so results match shiftToWallClock.
     */
    public static final Instant toWallClock(long elapsedRealtimeNanos, Instant instant) {
        return shiftToWallClock(elapsedRealtimeNanos, instant);
    }
}
