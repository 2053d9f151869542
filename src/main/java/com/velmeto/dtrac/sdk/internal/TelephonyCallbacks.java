/*
 * Registers call-state and signal-strength listeners on a TelephonyManager, with callbacks
 * delivered through the context's main executor. Each registration returns an action that
 * unregisters the same listener, and the caller must run it to stop callbacks. The shared INSTANCE
 * holds no state.
 */
package com.velmeto.dtrac.sdk.internal;

import android.content.Context;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class TelephonyCallbacks {
    public static final TelephonyCallbacks INSTANCE = new TelephonyCallbacks();

    /**
     * Registers the listener on the main executor and returns an action that unregisters it.
     */
    public final Function0<Unit> registerSignalStrengthCallback(Context context, TelephonyManager manager,
            Function1<? super SignalStrength, Unit> signalStrengthCallback) {
        SignalStrengthCallback listener = new SignalStrengthCallback(signalStrengthCallback);
        try {
            manager.registerTelephonyCallback(ContextCompat.getMainExecutor(context), listener);
        } catch (Exception e) {
            try {
                manager.unregisterTelephonyCallback(listener);
            } catch (Throwable ignored) {
                // Best-effort cleanup; the registration failure is rethrown below.
            }
            throw e;
        }
        // The action captures both manager and listener and unregisters exactly that listener.
        return () -> {
            manager.unregisterTelephonyCallback(listener);
            return Unit.INSTANCE;
        };
    }

    /**
     * Registers the listener on the main executor and returns an action that unregisters it.
     */
    public final Function0<Unit> registerCallStateCallback(Context context, TelephonyManager manager,
            Function1<? super Integer, Unit> callStateCallback) {
        CallStateCallback listener = new CallStateCallback(callStateCallback);
        try {
            manager.registerTelephonyCallback(ContextCompat.getMainExecutor(context), listener);
        } catch (Exception e) {
            // Same cleanup as for signal strength: try to unregister, ignore that failure, and
            // rethrow the registration error.
            try {
                manager.unregisterTelephonyCallback(listener);
            } catch (Throwable ignored) {
                // Best-effort cleanup; the registration failure is rethrown below.
            }
            throw e;
        }
        return () -> {
            manager.unregisterTelephonyCallback(listener);
            return Unit.INSTANCE;
        };
    }
}
