/*
 * Reasons summarizeSleep leaves efficiency null, checked in the declared order.
 */
package com.velmeto.dtrac.sdk.health

/** Reason efficiency cannot be computed. */
public enum class EfficiencyIssue {
    INCOMPLETE_SLEEP,
    TIME_IN_BED_REQUIRED,
    INVALID_TIME_IN_BED,
}
