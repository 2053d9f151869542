/*
 * Every outcome assessDataFreshness can return, grouped by source status or record verdict.
 */
package com.velmeto.dtrac.sdk.health

/** Complete freshness outcome vocabulary. */
public enum class DataFreshnessStatus {
    RECENT_RECORD,
    STALE_RECORD,
    NO_RECORDS,
    PERMISSION_REQUIRED,
    SOURCE_UNAVAILABLE,
    QUERY_FAILED,
    CLOSED,
    UNKNOWN,
}
