/*
 * Bridges LocationListener callbacks into the producer channel of a location() collection. Each
 * fix becomes a LocationSample sent through SensorSupport.sendOrCloseOnOverflow. Disabling the
 * provider closes the channel with PROVIDER_DISABLED, which ends collection and runs the awaitClose
 * cleanup.
 */
package com.velmeto.dtrac.sdk.sensor

import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import androidx.core.location.LocationCompat
import com.velmeto.dtrac.sdk.internal.SensorSupport
import java.time.Instant
import kotlinx.coroutines.channels.ProducerScope

class LocationListenerAdapter(
    private val scope: ProducerScope<LocationSample>,
) : LocationListener {
    /**
     * measuredAt is the fix's own epoch-millisecond time, while receivedAt is when the callback
     * ran. accuracyMeters is null when the fix carries no accuracy.
     */
    override fun onLocationChanged(location: Location) {
        SensorSupport.sendOrCloseOnOverflow(
            scope,
            LocationSample(
                measuredAt = Instant.ofEpochMilli(location.time),
                receivedAt = Instant.now(),
                elapsedRealtimeNanos = location.elapsedRealtimeNanos,
                latitude = location.latitude,
                longitude = location.longitude,
                accuracyMeters = location.accuracy.takeIf { location.hasAccuracy() },
                provider = location.provider,
                isMock = LocationCompat.isMock(location),
            ),
        )
    }
    override fun onProviderEnabled(provider: String) = Unit
    override fun onProviderDisabled(provider: String) {
        scope.close(SensorCollectionException(
            SensorFailure.PROVIDER_DISABLED,
        ))
    }
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
}
