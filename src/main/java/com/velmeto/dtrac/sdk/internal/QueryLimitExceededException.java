/*
 * Raised when a read exceeds the in-memory limit; its message asks the caller to narrow the query.
 */
package com.velmeto.dtrac.sdk.internal;

public final class QueryLimitExceededException extends IllegalStateException {

    public QueryLimitExceededException() {
        super("Narrow the query: in-memory read limit exceeded");
    }
}
