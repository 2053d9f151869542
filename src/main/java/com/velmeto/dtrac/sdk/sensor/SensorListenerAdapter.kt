/*
 * Forwards each SensorEvent through the mapper into the producer channel via
 * SensorSupport.sendOrCloseOnOverflow.
 * Accuracy-change callbacks are ignored, so accuracy reaches samples only through event.accuracy.
 */
package com.velmeto.dtrac.sdk.sensor

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import com.velmeto.dtrac.sdk.internal.SensorSupport
import kotlinx.coroutines.channels.ProducerScope

class SensorListenerAdapter<T>(
    private val scope: ProducerScope<T>,
    private val mapper: (SensorEvent) -> T,
) : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent) {
        SensorSupport.sendOrCloseOnOverflow(scope, mapper(event))
    }
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit
}
