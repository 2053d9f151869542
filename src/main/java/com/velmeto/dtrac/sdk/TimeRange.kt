/*
 * Models a half-open span of instants and builds one covering a calendar day in a given zone.
 */
package com.velmeto.dtrac.sdk

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** Half-open time interval. [start] is inclusive and [end] is exclusive. */
public data class TimeRange(val start: Instant, val end: Instant) {
    init {
        // Equal start and end are rejected too, so no empty range exists.
        require(start < end) { "start must precede end" }
    }

    /**
     * A day spans zone midnight to next midnight, so on daylight-saving change days it lasts 23 or
     * 25 hours.
     */
    public companion object {
        /** One caller-selected day, independent of the system-default timezone. */
        public fun day(date: LocalDate, zone: ZoneId): TimeRange = TimeRange(
            date.atStartOfDay(zone).toInstant(),
            date.plusDays(1).atStartOfDay(zone).toInstant(),
        )
    }
}
