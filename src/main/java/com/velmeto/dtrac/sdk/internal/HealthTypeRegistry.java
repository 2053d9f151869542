/*
 * Fixed table from persisted storage names to health type singletons, built once in the static
 * initializer. It is used both to write and to read stored schedules.
 */
package com.velmeto.dtrac.sdk.internal;

import com.velmeto.dtrac.sdk.health.HealthType;

import java.util.LinkedHashMap;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public abstract class HealthTypeRegistry {
    /** Storage keys of the health types, in the order they are persisted. */
    public static final LinkedHashMap<String, HealthType> typesByName;

    static {
        // linkedMapOf keeps insertion order, which sets the order types are saved in. Renaming a
        // key makes stored schedules using the old name fail to load.
        typesByName = MapsKt.linkedMapOf(
                TuplesKt.to("steps", HealthType.Steps.INSTANCE),
                TuplesKt.to("distance", HealthType.Distance.INSTANCE),
                TuplesKt.to("active_calories", HealthType.ActiveCalories.INSTANCE),
                TuplesKt.to("total_calories", HealthType.TotalCalories.INSTANCE),
                TuplesKt.to("heart_rate", HealthType.HeartRate.INSTANCE),
                TuplesKt.to("hrv", HealthType.Hrv.INSTANCE),
                TuplesKt.to("exercise", HealthType.Exercise.INSTANCE),
                TuplesKt.to("sleep", HealthType.Sleep.INSTANCE),
                TuplesKt.to("blood_pressure", HealthType.BloodPressure.INSTANCE),
                TuplesKt.to("blood_glucose", HealthType.BloodGlucose.INSTANCE),
                TuplesKt.to("body_temperature", HealthType.BodyTemperature.INSTANCE),
                TuplesKt.to("oxygen_saturation", HealthType.OxygenSaturation.INSTANCE),
                TuplesKt.to("activity_intensity", HealthType.ActivityIntensity.INSTANCE));
    }

    /**
     * Returns the shared map itself, so changes made through it would affect every caller.
     */
    public static final LinkedHashMap<String, HealthType> getTypesByName() {
        return typesByName;
    }
}
