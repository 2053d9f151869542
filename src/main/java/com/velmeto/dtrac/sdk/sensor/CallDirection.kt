/*
 * Names the direction that a CallObservation records for a call.
 */
package com.velmeto.dtrac.sdk.sensor

enum class CallDirection {
    INCOMING,
    OUTGOING_INFERRED,
    UNKNOWN
}
