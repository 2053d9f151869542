/*
 * Groups the health, health-collection, sensor, sensor-collection and app-usage clients built from
 * one Application, and builds collectors from the same health and collection client instances
 * instead of new ones. Both create and close must run on the main thread. Close shuts every client
 * down in a fixed order, so all owned clients end with the SDK.
 */
package com.velmeto.dtrac.sdk

import android.app.Application
import android.os.Looper
import androidx.annotation.MainThread
import com.velmeto.dtrac.sdk.collection.SensorCollectionClient
import com.velmeto.dtrac.sdk.collector.DtracCollectionConfig
import com.velmeto.dtrac.sdk.collector.DtracCollector
import com.velmeto.dtrac.sdk.health.HealthClient
import com.velmeto.dtrac.sdk.healthcollection.HealthCollectionClient
import com.velmeto.dtrac.sdk.sensor.SensorClient
import com.velmeto.dtrac.sdk.usage.AppUsageTracker

/** Entry point for DTrac app-integration features. */
public class DtracSdk private constructor(
    application: Application,
    maxUsageSessions: Int,
) : AutoCloseable {
    /** Health data read and raw sample-write access. */
    public val health: HealthClient = HealthClient(application)

    /** Native foreground Health-collection service access. */
    public val healthCollection: HealthCollectionClient = HealthCollectionClient(application)

    /** Package-local sensor snapshot reads. */
    public val sensors: SensorClient = SensorClient(application)

    /** Native foreground sensor-collection service access. */
    public val sensorCollection: SensorCollectionClient = SensorCollectionClient(application)

    /** Current-process Android foreground app-usage tracking. */
    public val appUsage: AppUsageTracker = AppUsageTracker(maxUsageSessions)

    /** Creates a collector that snapshots reads and normalizes D-TRAC-owned writes. */
    public fun collector(config: DtracCollectionConfig): DtracCollector = DtracCollector(
        health,
        healthCollection,
        sensorCollection,
        config,
    )

    /** Creates the baseline collector for typical app-integration use. */
    public fun md4bdCollector(includeLocation: Boolean = true): DtracCollector = collector(
        DtracCollectionConfig.createDefaultConfig(includeLocation),
    )

    @MainThread
    override fun close() {
        // The thread check runs before any client is touched, so a background-thread call throws
        // IllegalStateException and leaves every client open.
        check(Looper.myLooper() == Looper.getMainLooper()) { "Close SDK on the main thread" }
        // The foreground collection clients close first, then the health and sensor readers, then
        // usage tracking.
        healthCollection.close()
        sensorCollection.close()
        health.close()
        sensors.close()
        appUsage.close()
    }

    public companion object {
        /** Must be called on the main thread. */
        @MainThread
        public fun create(application: Application, maxUsageSessions: Int = 1024): DtracSdk {
            // The check fails with IllegalStateException before any client is constructed off the
            // main thread.
            check(Looper.myLooper() == Looper.getMainLooper()) { "Create SDK on the main thread" }
            // Bounds the usage-session cap handed to AppUsageTracker; 0 or 10_001 throws
            // IllegalArgumentException, while the default 1024 passes.
            require(maxUsageSessions in 1..10_000)
            return DtracSdk(application, maxUsageSessions)
        }
    }
}
