/*
 * An immutable view of tracker state, whose default values describe an idle tracker with no
 * sessions.
 */
package com.velmeto.dtrac.sdk.usage

import java.time.Duration
import java.time.Instant

public data class UsageSnapshot(
    val tracking: Boolean = false,
    val completedSessions: List<UsageSession> = emptyList(),
    val activeStartedAt: Instant? = null,
    val activeElapsed: Duration? = null,
    val discardedSessions: Long = 0,
)
