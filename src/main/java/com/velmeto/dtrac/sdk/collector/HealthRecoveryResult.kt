/*
 * Describes how far a recovery over a time range got: windows delivered, where to resume, and
 * health issues per type.
 */
package com.velmeto.dtrac.sdk.collector

import com.velmeto.dtrac.sdk.TimeRange
import com.velmeto.dtrac.sdk.health.HealthStatus
import com.velmeto.dtrac.sdk.health.HealthType
import java.time.Instant

/** Result of a best-effort recovery since a caller-maintained cursor. */
public data class HealthRecoveryResult(
    val range: TimeRange,
    val deliveredWindows: Int,
    /** Where to resume; `null` when the range was fully recovered. */
    val resumeFrom: Instant?,
    val issues: Map<HealthType<*>, HealthStatus>
) {
    /**
     * Derived only from resumeFrom, so entries in issues do not change it.
     */
    public val completed: Boolean
        get() = resumeFrom == null
}
