/*
 * Holds a copied map of per-type health results and exposes each known type as a typed, nullable
 * property. A type absent from the map gives a null property. Activity types keep one
 * ActivityTotals field each. Record types have each list element cast to that type's record class.
 * A payload of the wrong shape is rejected by require with IllegalArgumentException.
 */
package com.velmeto.dtrac.sdk.health

import androidx.health.connect.client.records.ActivityIntensityRecord
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import com.velmeto.dtrac.sdk.internal.HealthResults.transformResult

class HealthSnapshot private constructor(
    source: Map<HealthType<*>, HealthResult<*>>
) {
    /**
     * This must stay above the typed properties, because their initialisers read it in declaration
     * order. toMap copies the source, so later changes to the caller's map don't reach the
     * snapshot.
     */
    private val results: Map<HealthType<*>, HealthResult<*>> = source.toMap()
    val selectedTypes: Set<HealthType<*>> get() = results.keys.toSet()
    /**
     * The four activity types each carry an ActivityTotals payload. The selector keeps only the
     * field that matches the property.
     */
    val steps: HealthResult<Long>? = findMappedResult(HealthType.Steps, ActivityTotals::steps)
    val distanceMeters: HealthResult<Double>? = findMappedResult(HealthType.Distance, ActivityTotals::distanceMeters)
    val activeKilocalories: HealthResult<Double>? =
        findMappedResult(HealthType.ActiveCalories, ActivityTotals::activeKilocalories)
    val totalKilocalories: HealthResult<Double>? =
        findMappedResult(HealthType.TotalCalories, ActivityTotals::totalKilocalories)
    val heartRate: HealthResult<List<HeartRateRecord>>? = findResult(HealthType.HeartRate)
    val hrv: HealthResult<List<HeartRateVariabilityRmssdRecord>>? = findResult(HealthType.Hrv)
    val exercise: HealthResult<List<ExerciseSessionRecord>>? = findResult(HealthType.Exercise)
    val sleep: HealthResult<List<SleepSessionRecord>>? = findResult(HealthType.Sleep)
    val bloodPressure: HealthResult<List<BloodPressureRecord>>? = findResult(HealthType.BloodPressure)
    val bloodGlucose: HealthResult<List<BloodGlucoseRecord>>? = findResult(HealthType.BloodGlucose)
    val bodyTemperature: HealthResult<List<BodyTemperatureRecord>>? =
        findResult(HealthType.BodyTemperature)
    val oxygenSaturation: HealthResult<List<OxygenSaturationRecord>>? =
        findResult(HealthType.OxygenSaturation)
    val activityIntensity: HealthResult<List<ActivityIntensityRecord>>? =
        findResult(HealthType.ActivityIntensity)

    companion object {
        fun from(results: Map<HealthType<*>, HealthResult<*>>): HealthSnapshot = HealthSnapshot(results)
    }

    /**
     * The cast only relabels the generic type. The select call is what fixes the data's real type
     * as R.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <R : Any> findMappedResult(
        type: HealthType<*>,
        select: (ActivityTotals) -> R?
    ): HealthResult<R>? =
        results[type]?.let { result -> transformResult(result) { totals ->
            require(totals is ActivityTotals) { "$type requires ActivityTotals" }
            select(totals)
        } } as HealthResult<R>?

    @Suppress("UNCHECKED_CAST")
    private fun <R : Record> findResult(type: HealthType<*>): HealthResult<List<R>>? =
        results[type]?.let { result -> transformResult(result) { value ->
            require(value is List<*> && value.all { type.recordClass.java.isInstance(it) }) {
                "$type requires its matching Record list"
            }
            // An empty list passes the check and maps to an empty list. The unchecked cast relies
            // on R matching recordClass, for example HeartRateRecord for HealthType.HeartRate.
            value.map { type.recordClass.java.cast(it) }
        } } as HealthResult<List<R>>?
}
