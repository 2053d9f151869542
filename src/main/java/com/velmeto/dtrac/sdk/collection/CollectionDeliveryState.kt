package com.velmeto.dtrac.sdk.collection

import java.time.Instant

/** Current-process collected-data delivery summary. */
public data class CollectionDeliveryState(
    val consumerRegistered: Boolean = false,
    val deliveredCount: Long = 0,
    val lastDeliveredAt: Instant? = null,
)
