package com.velmeto.dtrac.sdk.collection

import com.velmeto.dtrac.sdk.sensor.AccelerationSample
import com.velmeto.dtrac.sdk.sensor.LightSample
import com.velmeto.dtrac.sdk.sensor.LocationSample
import com.velmeto.dtrac.sdk.sensor.SensorFailure

/** Latest values retained inside the current collection process. */
public data class CollectedSensorState(
    val count: Long = 0,
    val light: LightSample? = null,
    val location: LocationSample? = null,
    val acceleration: AccelerationSample? = null,
    val failure: SensorFailure? = null,
)
