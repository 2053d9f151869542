package com.velmeto.dtrac.sdk.health

/** How a sleep session's start/end boundary was resolved. */
public enum class SleepBoundary {
    /** Boundaries come from the session's own start/end. */
    SESSION,

    /** Boundaries are refined to the sleep stages. */
    SLEEP_STAGES,
}
