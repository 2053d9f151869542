/*
 * Names the step where a sensor or health collection failure happened.
 */
package com.velmeto.dtrac.sdk.collection

public enum class CollectionFailureStage {
    SENSOR_START,
    SENSOR_READ,
    SENSOR_DELIVERY,
    HEALTH_START,
    HEALTH_READ,
    HEALTH_DELIVERY,
}
