/*
 * Helpers for telephony sensors. They check READ_PHONE_STATE, locate a TelephonyManager bound to
 * the default subscription, map registration exceptions to SensorCollectionException failure
 * kinds, and push values into a coroutine producer without suspending. The access$ methods only
 * delegate to the matching helpers.
 */
package com.velmeto.dtrac.sdk.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.velmeto.dtrac.sdk.sensor.SensorCollectionException;
import com.velmeto.dtrac.sdk.sensor.SensorFailure;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlinx.coroutines.channels.ChannelResult;
import kotlinx.coroutines.channels.ProducerScope;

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
        if (!scope.isClosedForSend() && !scope.offer(value)) {
            scope.close(new SensorCollectionException(SensorFailure.BUFFER_OVERFLOW, null));
        }
    }

    /**
     * Delegates to toSensorException.
     */
    public static final SensorCollectionException access$toSensorException(Exception exception) {
        return toSensorException(exception);
    }

    /**
     * Delegates to sendOrFail.
     */
    public static final <T> void access$sendOrFail(ProducerScope<? super T> scope, T value) {
        sendOrFail(scope, value);
    }
}
