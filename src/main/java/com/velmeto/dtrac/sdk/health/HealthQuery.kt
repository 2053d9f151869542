/*
 * Bundles the time range, optional origin-package filter and paging limits for a health read.
 * Out-of-range values are rejected on construction.
 */
package com.velmeto.dtrac.sdk.health

import com.velmeto.dtrac.sdk.TimeRange

data class HealthQuery(
    val range: TimeRange,
    val originPackages: Set<String> = emptySet(),
    val background: Boolean = false,
    val extendedHistory: Boolean = false,
    val pageSize: Int = 500,
    val maxRecords: Int = 10_000,
    val maxPages: Int = 100
) {
    init {
        // An empty origin set passes; only blank entries fail.
        require(originPackages.all { it.isNotBlank() })
        require(pageSize in 1..1_000)
        require(maxRecords in 1..100_000)
        require(maxPages in 1..1_000)
    }
}
