/*
 * Lists the three results of a batch: skipped, complete, or to be retried.
 */
package com.velmeto.dtrac.sdk.internal;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum BatchOutcome {
    SKIPPED,
    COMPLETE,
    RETRY;

    public static final EnumEntries<BatchOutcome> $ENTRIES = EnumEntriesKt.enumEntries(values());
}
