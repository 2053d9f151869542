/*
 * Adapts TelephonyCallback call-state events to a Kotlin function, forwarding the raw integer
 * state unchanged.
 */
package com.velmeto.dtrac.sdk.internal;

import android.telephony.TelephonyCallback;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class CallStateCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {
    public final Function1<? super Integer, Unit> function;

    public CallStateCallback(Function1<? super Integer, Unit> function) {
        this.function = function;
    }

    /**
     * Runs on the executor given at registration and passes the state value through without
     * converting it.
     */
    @Override
    public void onCallStateChanged(int state) {
        function.invoke(state);
    }
}
