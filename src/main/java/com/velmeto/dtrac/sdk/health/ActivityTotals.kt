package com.velmeto.dtrac.sdk.health

/** Independently nullable activity totals for one calendar day. */
data class ActivityTotals(
    val steps: Long? = null,
    val distanceMeters: Double? = null,
    val activeKilocalories: Double? = null,
    val totalKilocalories: Double? = null,
)
