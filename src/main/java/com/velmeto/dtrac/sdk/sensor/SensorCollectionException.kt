package com.velmeto.dtrac.sdk.sensor

/** Failure raised while collecting sensor data. */
class SensorCollectionException(
    val reason: SensorFailure,
    cause: Exception? = null,
) : IllegalStateException("Sensor collection: $reason", cause)
