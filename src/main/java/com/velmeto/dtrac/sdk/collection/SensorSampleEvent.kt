/*
 * Wraps each of six sensor sample types in a subclass of one sealed class, so all kinds share a
 * single type and an exhaustive when over it must handle every kind.
 */
package com.velmeto.dtrac.sdk.collection

import com.velmeto.dtrac.sdk.sensor.AccelerationSample
import com.velmeto.dtrac.sdk.sensor.CallStateSample
import com.velmeto.dtrac.sdk.sensor.LightSample
import com.velmeto.dtrac.sdk.sensor.LocationSample
import com.velmeto.dtrac.sdk.sensor.ScreenStateSample
import com.velmeto.dtrac.sdk.sensor.TelephonySignalSample

/**
 * Each subclass is a data class holding only its sample, so two events are equal exactly when
 * their samples are equal.
 */
public sealed class SensorSampleEvent {
    public data class Acceleration(
        val sample: AccelerationSample,
    ) : SensorSampleEvent()

    public data class Light(
        val sample: LightSample,
    ) : SensorSampleEvent()

    public data class ScreenState(
        val sample: ScreenStateSample,
    ) : SensorSampleEvent()

    public data class Location(
        val sample: LocationSample,
    ) : SensorSampleEvent()

    public data class CallState(
        val sample: CallStateSample,
    ) : SensorSampleEvent()

    public data class TelephonySignal(
        val sample: TelephonySignalSample,
    ) : SensorSampleEvent()
}
