/*
 * Outcome categories for one health read, carried in HealthResult.status.
 */
package com.velmeto.dtrac.sdk.health

enum class HealthStatus {
    AVAILABLE,
    NO_DATA,
    PERMISSION_REQUIRED,
    UNAVAILABLE,
    PROVIDER_UPDATE_REQUIRED,
    FEATURE_UNAVAILABLE,
    FAILED,
    LIMIT_EXCEEDED,
    CLOSED
}
