/*
 * Immutable snapshot of health collection: on/off flag, phase, config, last attempt and completion
 * times, last batch and any issue; the defaults describe disabled collection.
 */
package com.velmeto.dtrac.sdk.healthcollection

import com.velmeto.dtrac.sdk.health.HealthStatus
import java.time.Instant

public data class HealthCollectionState(
  val enabled: Boolean = false,
  val phase: HealthCollectionPhase = HealthCollectionPhase.DISABLED,
  val config: HealthCollectionConfig? = null,
  val lastAttemptAt: Instant? = null,
  val lastCompletedAt: Instant? = null,
  val lastBatch: HealthCollectionBatch? = null,
  val issue: HealthStatus? = null,
)
