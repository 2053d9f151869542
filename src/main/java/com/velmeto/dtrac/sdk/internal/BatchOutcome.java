/*
 * Lists the three results of a batch: skipped, complete, or to be retried.
 */
package com.velmeto.dtrac.sdk.internal;

public enum BatchOutcome {
    SKIPPED,
    COMPLETE,
    RETRY;
}
