/*
 * Maps each Health Connect record type the SDK collects to its record class, a function giving the
 * record's latest capture time, and an optional feature gate. getReadPermission derives the
 * read-permission string from recordClass alone. Interval records report endTime, point-in-time
 * records report time, and heart rate reports its newest sample. The companion's `all` set gathers
 * every type.
 */
package com.velmeto.dtrac.sdk.health

import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.ActivityIntensityRecord
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import java.time.Instant
import kotlin.reflect.KClass

/** A health-data record type. */
public sealed class HealthType<R : Record>(
    public val recordClass: KClass<R>,
    /** The capture time of a record, or null if it cannot be determined (e.g. an empty HR session). */
    internal val latestTime: (R) -> Instant?,
    /** The Health Connect feature this type requires, if it is gated by one. */
    internal val feature: Int? = null,
) {
    /** The Health Connect read permission string for this record type. */
    public fun getReadPermission(): String = HealthPermission.getReadPermission(recordClass)

    /**
     * Interval records report endTime as their latest time, the moment the counted span closes.
     * Sleep, Exercise, Distance and both calorie types below follow the same rule.
     */
    public data object Steps : HealthType<StepsRecord>(
        StepsRecord::class,
        { r -> r.endTime },
    )

    public data object Sleep : HealthType<SleepSessionRecord>(
        SleepSessionRecord::class,
        { r -> r.endTime },
    )

    public data object Exercise : HealthType<ExerciseSessionRecord>(
        ExerciseSessionRecord::class,
        { r -> r.endTime },
    )

    /**
     * maxOfOrNull scans all samples, so sample order does not matter: samples at 10:05 and 10:00
     * give 10:05. A record with no samples gives null rather than throwing.
     */
    public data object HeartRate : HealthType<HeartRateRecord>(
        HeartRateRecord::class,
        { r -> r.samples.maxOfOrNull { s -> s.time } },
    )

    public data object Distance : HealthType<DistanceRecord>(
        DistanceRecord::class,
        { r -> r.endTime },
    )

    public data object ActiveCalories : HealthType<ActiveCaloriesBurnedRecord>(
        ActiveCaloriesBurnedRecord::class,
        { r -> r.endTime },
    )

    public data object TotalCalories : HealthType<TotalCaloriesBurnedRecord>(
        TotalCaloriesBurnedRecord::class,
        { r -> r.endTime },
    )

    /**
     * Instantaneous records carry one time, which is returned unchanged. The vitals types below do
     * the same.
     */
    public data object Hrv : HealthType<HeartRateVariabilityRmssdRecord>(
        HeartRateVariabilityRmssdRecord::class,
        { r -> r.time },
    )

    public data object BloodPressure : HealthType<BloodPressureRecord>(
        BloodPressureRecord::class,
        { r -> r.time },
    )

    public data object BloodGlucose : HealthType<BloodGlucoseRecord>(
        BloodGlucoseRecord::class,
        { r -> r.time },
    )

    public data object BodyTemperature : HealthType<BodyTemperatureRecord>(
        BodyTemperatureRecord::class,
        { r -> r.time },
    )

    public data object OxygenSaturation : HealthType<OxygenSaturationRecord>(
        OxygenSaturationRecord::class,
        { r -> r.time },
    )

    /**
     * This is the only type here that passes a feature value. Every other type keeps the null
     * default, meaning it is not gated by a feature.
     */
    public data object ActivityIntensity : HealthType<ActivityIntensityRecord>(
        ActivityIntensityRecord::class,
        { r -> r.endTime },
        feature = 7,
    )

    /**
     * `all` lists the types by hand and builds a new set on every read, so a newly added subclass
     * is left out until it is added here.
     */
    public companion object {
        /** All health types the SDK collects. */
        public val all: Set<HealthType<*>>
            get() = setOf(
                Steps, Sleep, Exercise, HeartRate,
                Distance, ActiveCalories, TotalCalories, Hrv,
                BloodPressure, BloodGlucose, BodyTemperature, OxygenSaturation,
                ActivityIntensity,
            )
    }
}
