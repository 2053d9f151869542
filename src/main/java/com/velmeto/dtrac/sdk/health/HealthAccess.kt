/*
 * Holds an access check's status, its granted and missing permission names, and any exception
 * raised.
 */
package com.velmeto.dtrac.sdk.health

public data class HealthAccess(
    public val status: HealthStatus,
    public val grantedPermissions: Set<String> = emptySet(),
    public val missingPermissions: Set<String> = emptySet(),
    public val cause: Exception? = null,
)
