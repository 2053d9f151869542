/*
 * Holds a token and a health collection config, with an optional last-attempt time, completion
 * time and issue status that are all null by default.
 */
package com.velmeto.dtrac.sdk.internal

import com.velmeto.dtrac.sdk.health.HealthStatus
import com.velmeto.dtrac.sdk.healthcollection.HealthCollectionConfig
import java.time.Instant

internal data class SavedHealthSchedule(
    val token: String,
    val config: HealthCollectionConfig,
    val attemptedAt: Instant? = null,
    val completedAt: Instant? = null,
    val issue: HealthStatus? = null,
)
