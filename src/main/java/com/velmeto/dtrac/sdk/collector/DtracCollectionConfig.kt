/*
 * Bundles optional health and sensor settings so one combined lifecycle can start both, and offers
 * a default preset. Construction fails unless at least one side is set.
 */
package com.velmeto.dtrac.sdk.collector

import com.velmeto.dtrac.sdk.collection.CollectionSensor
import com.velmeto.dtrac.sdk.collection.SensorCollectionConfig
import com.velmeto.dtrac.sdk.health.HealthType
import com.velmeto.dtrac.sdk.healthcollection.HealthCollectionConfig

/** Convenience configuration that starts health and sensors through one lifecycle. */
public data class DtracCollectionConfig(
    val health: HealthCollectionConfig? = null,
    val sensors: SensorCollectionConfig? = null
) {
    init {
        // Throws IllegalArgumentException when both are null, so an empty config cannot be built;
        // either side alone is accepted.
        require(health != null || sensors != null) { "Configure health, sensors, or both" }
    }

    /**
     * The preset keeps its health types in a linked set, so their listed order is kept, and passes
     * a single batch package name.
     */
    public companion object {
        /** Default configuration with the common health types and light sensing, plus location if requested. */
        public fun createDefaultConfig(
            includeLocation: Boolean = true
        ): DtracCollectionConfig = DtracCollectionConfig(
            health = HealthCollectionConfig(
                types = linkedSetOf(
                    HealthType.Steps,
                    HealthType.Distance,
                    HealthType.ActiveCalories,
                    HealthType.TotalCalories,
                    HealthType.HeartRate,
                    HealthType.Hrv,
                    HealthType.Exercise,
                    HealthType.Sleep
                ),
                originPackages = setOf("com.sec.android.app.shealth")
            ),
            sensors = SensorCollectionConfig(
                sensors = if (includeLocation) {
                    // With includeLocation true, which is the default, both light and location
                    // sensors are requested.
                    setOf(CollectionSensor.LIGHT, CollectionSensor.LOCATION)
                } else {
                    // With includeLocation false, light is the only sensor.
                    setOf(CollectionSensor.LIGHT)
                }
            )
        )
    }
}
