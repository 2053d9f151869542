/*
 * Adapts TelephonyCallback signal-strength events to a Kotlin function, forwarding each
 * SignalStrength as received.
 */
package com.velmeto.dtrac.sdk.internal;

import android.telephony.SignalStrength;
import android.telephony.TelephonyCallback;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class SignalStrengthCallback extends TelephonyCallback
        implements TelephonyCallback.SignalStrengthsListener {
    public final Function1<? super SignalStrength, Unit> function;

    public SignalStrengthCallback(Function1<? super SignalStrength, Unit> function) {
        this.function = function;
    }

    /**
     * Runs on the executor given at registration and forwards the SignalStrength object unchanged.
     */
    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        function.invoke(signalStrength);
    }
}
