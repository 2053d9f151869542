/*
 * Classifies how an observed call ended; CallObservation carries one of these.
 */
package com.velmeto.dtrac.sdk.sensor

enum class CallOutcome {
    OFFHOOK_ENDED,
    RINGING_ENDED_WITHOUT_OFFHOOK,
    UNKNOWN
}
