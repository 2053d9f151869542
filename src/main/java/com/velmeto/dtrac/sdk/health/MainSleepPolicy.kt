package com.velmeto.dtrac.sdk.health

/** How the main sleep episode is chosen when there are several. */
public enum class MainSleepPolicy {
    /** Pick the episode with the longest session duration. */
    LONGEST_SESSION,

    /** Pick the episode with the longest actual sleep time. */
    LONGEST_SLEEP_TIME,
}
