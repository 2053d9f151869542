/*
 * Helpers for telephony sensors. They check READ_PHONE_STATE, locate a TelephonyManager bound to
 * the default subscription, map registration exceptions to SensorCollectionException failure
 * kinds, and push values into a coroutine producer without suspending.
 *
 * Static helpers for collectors that convert elapsed-realtime event timestamps to wall-clock
 * instants and push events into a producer channel without suspending. The class holds no state,
 * and the two shorter-named methods only delegate, so they behave exactly like the longer-named
 * ones.
 */
package com.velmeto.dtrac.sdk.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.velmeto.dtrac.sdk.sensor.SensorCollectionException;
import com.velmeto.dtrac.sdk.sensor.SensorFailure;

import java.time.Instant;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlinx.coroutines.channels.ProducerScope;

/**
 * Helpers shared by collectors. Sensor timestamps share their origin with
 * {@link SystemClock#elapsedRealtimeNanos()}, so an event timestamp is mapped onto a wall-clock
 * instant by subtracting its age on the elapsed-realtime axis. Producer sends are non-blocking;
 * on buffer pressure the producer is closed with {@link SensorFailure#BUFFER_OVERFLOW}.
 */
public abstract class SensorSupport {
    private static final String CALL_STATE_PERMISSION = "android.permission.READ_PHONE_STATE";

    public static final boolean hasPhoneStatePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, CALL_STATE_PERMISSION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns the telephony manager bound to the default subscription together with that
     * subscription id, or null when the device has no usable telephony.
     */
    public static final Pair<TelephonyManager, Integer> findDefaultTelephony(Context context, boolean requireVoice) {
        // Each failed check returns null instead of throwing, so a null result is the single sign
        // that telephony cannot be used.
        if (!context.getPackageManager().hasSystemFeature("android.hardware.telephony")) {
            return null;
        }
        TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
        if (telephony == null) {
            return null;
        }
        // With requireVoice, devices that are not voice capable are rejected.
        if (requireVoice && !telephony.isVoiceCapable()) {
            return null;
        }
        int subscriptionId = SubscriptionManager.getDefaultSubscriptionId();
        // An invalid default subscription id also yields null, before any per-subscription manager
        // is created.
        if (!SubscriptionManager.isValidSubscriptionId(subscriptionId)) {
            return null;
        }
        TelephonyManager manager = telephony.createForSubscriptionId(subscriptionId);
        if (manager != null) {
            return TuplesKt.to(manager, subscriptionId);
        }
        return null;
    }

    public static final SensorCollectionException toSensorException(Exception exception) {
        // The order matters: an existing SensorCollectionException is returned as is,
        // SecurityException maps to PERMISSION_REQUIRED, UnsupportedOperationException to
        // UNAVAILABLE, and anything else to REGISTRATION_FAILED.
        if (exception instanceof SensorCollectionException) {
            return (SensorCollectionException) exception;
        }
        if (exception instanceof SecurityException) {
            return new SensorCollectionException(SensorFailure.PERMISSION_REQUIRED, exception);
        }
        if (exception instanceof UnsupportedOperationException) {
            return new SensorCollectionException(SensorFailure.UNAVAILABLE, exception);
        }
        return new SensorCollectionException(SensorFailure.REGISTRATION_FAILED, exception);
    }

    /**
     * Offers a value without suspending; a full buffer closes the producer with an overflow
     * failure, while an already closed channel is left as it is.
     */
    public static final <T> void sendOrFail(ProducerScope<? super T> scope, T value) {
        // A failure because the channel is already closed is ignored, so values arriving after
        // close raise nothing. Any other failure, a full buffer, ends the producer.
        sendOrCloseOnOverflow(scope, value);
    }

    /**
     * Maps a timestamp on the elapsed-realtime axis onto {@code instant}, which is taken to
     * correspond to the current elapsed-realtime value.
     */
    public static final Instant shiftToWallClock(long elapsedRealtimeNanos, Instant instant) {
        // The age is the current elapsed-realtime minus the event's. For example, now at
        // 5_000_000_000 and an event at 4_000_000_000 gives 1_000_000_000 ns, so the result is one
        // second before instant. Because the clock is read here, instant should be captured just
        // before this call.
        return instant.minusNanos(SystemClock.elapsedRealtimeNanos() - elapsedRealtimeNanos);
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
