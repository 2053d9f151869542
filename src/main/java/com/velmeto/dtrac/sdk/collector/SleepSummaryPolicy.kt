package com.velmeto.dtrac.sdk.collector

import com.velmeto.dtrac.sdk.health.MainSleepPolicy
import com.velmeto.dtrac.sdk.health.SleepBoundary
import com.velmeto.dtrac.sdk.health.SleepDateBasis

/** Sleep-night attribution and main-sleep scoring policy. */
public data class SleepSummaryPolicy(
    val dateBasis: SleepDateBasis,
    val boundary: SleepBoundary,
    val mainSleepPolicy: MainSleepPolicy
)
