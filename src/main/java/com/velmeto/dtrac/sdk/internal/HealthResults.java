/*
 * Builds a HealthResult with its data mapped to another type while every other field is carried
 * over, so status and metadata survive the change.
 */
package com.velmeto.dtrac.sdk.internal;

import com.velmeto.dtrac.sdk.health.HealthResult;
import com.velmeto.dtrac.sdk.health.HealthStatus;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public abstract class HealthResults {

    /**
     * Copies the result with its data mapped by the transform; absent data stays absent.
     */
    public static final <T, R> HealthResult<R> transformResult(HealthResult<? extends T> result,
            Function1<? super T, ? extends R> transform) {
        HealthStatus status = result.getStatus();
        T data = result.getData();
        // Null data skips the transform, so the transform is never called with null.
        R mapped = data != null ? transform.invoke(data) : null;
        // Origins and missing permissions pass through toSet; all other fields are carried over
        // unchanged.
        return new HealthResult<>(status, mapped, result.getReadAt(), result.getQuery(), result.getLatestRecordTime(),
                CollectionsKt.toSet(result.getOriginPackages()), CollectionsKt.toSet(result.getMissingPermissions()),
                result.getCompleteness(), result.getCause());
    }

    /**
     * Alias that delegates to transformResult.
     */
    public static final <T, R> HealthResult<R> transformData(HealthResult<? extends T> result,
            Function1<? super T, ? extends R> transform) {
        return transformResult(result, transform);
    }
}
