/*
 * Fixed table from persisted storage names to health type singletons, built once in the static
 * initializer. It is used both to write and to read stored schedules.
 */
package com.velmeto.dtrac.sdk.internal;

import com.velmeto.dtrac.sdk.health.HealthType;

import java.util.LinkedHashMap;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public abstract class HealthTypeRegistry {
    /** Storage keys of the health types, in the order they are persisted. */
    public static final LinkedHashMap<String, HealthType> typesByName;

    static {
        Pair<String, HealthType> steps = TuplesKt.to("steps", HealthType.Steps.INSTANCE);
        Pair<String, HealthType> distance = TuplesKt.to("distance", HealthType.Distance.INSTANCE);
        Pair<String, HealthType> activeCalories = TuplesKt.to("active_calories", HealthType.ActiveCalories.INSTANCE);
        Pair<String, HealthType> totalCalories = TuplesKt.to("total_calories", HealthType.TotalCalories.INSTANCE);
        Pair<String, HealthType> heartRate = TuplesKt.to("heart_rate", HealthType.HeartRate.INSTANCE);
        Pair<String, HealthType> hrv = TuplesKt.to("hrv", HealthType.Hrv.INSTANCE);
        Pair<String, HealthType> exercise = TuplesKt.to("exercise", HealthType.Exercise.INSTANCE);
        Pair<String, HealthType> sleep = TuplesKt.to("sleep", HealthType.Sleep.INSTANCE);
        Pair<String, HealthType> bloodPressure = TuplesKt.to("blood_pressure", HealthType.BloodPressure.INSTANCE);
        Pair<String, HealthType> bloodGlucose = TuplesKt.to("blood_glucose", HealthType.BloodGlucose.INSTANCE);
        Pair<String, HealthType> bodyTemperature = TuplesKt.to("body_temperature",
                HealthType.BodyTemperature.INSTANCE);
        Pair<String, HealthType> oxygenSaturation = TuplesKt.to("oxygen_saturation",
                HealthType.OxygenSaturation.INSTANCE);
        Pair<String, HealthType> activityIntensity = TuplesKt.to("activity_intensity",
                HealthType.ActivityIntensity.INSTANCE);
        // linkedMapOf keeps insertion order, which sets the order types are saved in. Renaming a
        // key makes stored schedules using the old name fail to load.
        typesByName = MapsKt.linkedMapOf(steps, distance, activeCalories, totalCalories, heartRate, hrv, exercise,
                sleep, bloodPressure, bloodGlucose, bodyTemperature, oxygenSaturation, activityIntensity);
    }

    /**
     * Returns the shared map itself, so changes made through it would affect every caller.
     */
    public static final LinkedHashMap<String, HealthType> getTypesByName() {
        return typesByName;
    }
}
