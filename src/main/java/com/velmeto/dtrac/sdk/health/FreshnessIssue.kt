/*
 * Explains why assessDataFreshness returned UNKNOWN instead of a verdict.
 */
package com.velmeto.dtrac.sdk.health

/** Why freshness could not be decided from an otherwise successful result. */
public enum class FreshnessIssue {
    MISSING_TIMESTAMP,
    FUTURE_TIMESTAMP,
    INSUFFICIENT_QUERY_WINDOW,
}
