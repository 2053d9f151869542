/*
 * Names three daily sleep problems: missing, overlapping or incompletely staged sessions.
 */
package com.velmeto.dtrac.sdk.health

enum class DailySleepIssue { NO_SESSIONS, OVERLAPPING_SESSIONS, INCOMPLETE_STAGES }
