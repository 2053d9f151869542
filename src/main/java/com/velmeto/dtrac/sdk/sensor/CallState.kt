/*
 * Lists the phone call states that CallStateSample reports as current and previous.
 */
package com.velmeto.dtrac.sdk.sensor

enum class CallState {
    IDLE,
    RINGING,
    OFFHOOK,
    UNKNOWN
}
