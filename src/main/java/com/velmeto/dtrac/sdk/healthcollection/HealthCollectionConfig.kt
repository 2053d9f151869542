/*
 * Holds the settings for a collection run and rejects bad values at construction with
 * IllegalArgumentException.
 */
package com.velmeto.dtrac.sdk.healthcollection

import com.velmeto.dtrac.sdk.health.HealthType
import java.time.Duration

data class HealthCollectionConfig(
    val types: Set<HealthType<*>>,
    val interval: Duration = Duration.ofMinutes(15),
    val lookback: Duration = Duration.ofDays(2),
    val originPackages: Set<String> = emptySet(),
    val maxRecordsPerType: Int = 10_000,
    val maxPagesPerType: Int = 100,
) {
    init {
        require(types.isNotEmpty())
        require(types.all { it in HealthType.all })
        // Both bounds are inclusive: the 15-minute default is the shortest interval allowed, and
        // seven days is the longest.
        require(interval >= Duration.ofMinutes(15) && interval <= Duration.ofDays(7))
        require(lookback > Duration.ZERO)
        require(lookback <= Duration.ofDays(7))
        // Catches a positive lookback under one millisecond, such as 500 ns, which passes the zero
        // check but gives toMillis() of 0.
        require(lookback.toMillis() > 0) { "lookback must be at least 1 ms" }
        require(originPackages.size <= 100)
        require(originPackages.all { it.isNotBlank() && it.length <= 255 })
        require(maxRecordsPerType in 1..100_000)
        require(maxPagesPerType in 1..1_000)
    }
}
