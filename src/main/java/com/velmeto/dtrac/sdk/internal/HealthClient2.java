/*
 * Declares a closeable health client whose permission request and typed read are suspending calls,
 * exposed to Java through an explicit Continuation.
 */
package com.velmeto.dtrac.sdk.internal;

import com.velmeto.dtrac.sdk.health.HealthQuery;
import com.velmeto.dtrac.sdk.health.HealthType;

import java.util.Set;

import kotlin.coroutines.Continuation;

public interface HealthClient2 extends AutoCloseable {

    Object requestPermissions(Set types, Continuation $completion);

    Object read(HealthType type, HealthQuery query, Continuation $completion);
}
