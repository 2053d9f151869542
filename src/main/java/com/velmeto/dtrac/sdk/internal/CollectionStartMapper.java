/*
 * Maps a health access check onto the status reported when collection start is requested.
 */
package com.velmeto.dtrac.sdk.internal;

import com.velmeto.dtrac.sdk.collector.CollectionStartResult;
import com.velmeto.dtrac.sdk.collector.CollectionStartStatus;
import com.velmeto.dtrac.sdk.health.HealthAccess;
import com.velmeto.dtrac.sdk.health.HealthStatus;

public abstract class CollectionStartMapper {

    public static final CollectionStartResult toStartResult(HealthAccess access) {
        HealthStatus status = access.getStatus();
        CollectionStartStatus startStatus;
        // The three unavailability reasons collapse into UNAVAILABLE. Any status not listed falls
        // through to FAILED.
        switch (status) {
            case AVAILABLE:
                startStatus = CollectionStartStatus.ACCEPTED;
                break;
            case PERMISSION_REQUIRED:
                startStatus = CollectionStartStatus.PERMISSION_REQUIRED;
                break;
            case UNAVAILABLE:
            case PROVIDER_UPDATE_REQUIRED:
            case FEATURE_UNAVAILABLE:
                startStatus = CollectionStartStatus.UNAVAILABLE;
                break;
            case CLOSED:
                startStatus = CollectionStartStatus.CLOSED;
                break;
            default:
                startStatus = CollectionStartStatus.FAILED;
                break;
        }
        // The missing permissions, the access object and its cause are passed through, so callers
        // still see the detailed reason.
        return new CollectionStartResult(startStatus, access.getMissingPermissions(), access, access.getCause());
    }
}
