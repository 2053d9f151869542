package com.velmeto.dtrac.sdk.health

/**
 * How completely a `SleepSessionRecord`'s stage records cover its `[startTime, endTime)`
 * interval.
 */
public enum class SleepCoverage {
    /** Stage records fully cover the session with no gaps or overlaps. */
    COMPLETE,

    /** The session has no stage records at all. */
    MISSING_STAGES,

    /** Stage records leave uncovered gaps or overlap one another. */
    GAP_OR_OVERLAP,

    /** Stage records contain an unrecognised `stage` value. */
    UNKNOWN_STAGE,
}
