package com.velmeto.dtrac.sdk.health

/** How a sleep record's calendar date key is derived. */
public enum class SleepDateBasis {
    /** The date of the sleep session's local start time. */
    START_DATE,

    /** The date of the sleep session's local end time. */
    END_DATE,
}
