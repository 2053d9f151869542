/*
 * Robolectric shadow standing in for the provider lookup of connect-client 1.1.0's
 * HealthConnectClient.Companion: on SDK 35 under Robolectric there is no Health Connect service,
 * so the real getSdkStatus reports SDK_UNAVAILABLE and getOrCreate fails. Here getSdkStatus
 * reports InMemoryHealthConnect.sdkStatus and getOrCreate returns InMemoryHealthConnect.
 * Only the 2-argument methods are shadowed: the 1-argument @JvmOverloads overloads and the
 * Kotlin $default bridges (what `HealthConnectClient.getOrCreate(context)` compiles to) both
 * delegate to them. Registered for every run in src/test/resources/robolectric.properties:
 *   shadows=com.velmeto.dtrac.sdk.stubs.healthconnect.ShadowHealthConnectClientCompanion
 */
package com.velmeto.dtrac.sdk.stubs.healthconnect

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "androidx.health.connect.client.HealthConnectClient\$Companion", isInAndroidSdk = false)
public class ShadowHealthConnectClientCompanion {

    @Implementation
    public fun getSdkStatus(context: Context, providerPackageName: String): Int = InMemoryHealthConnect.sdkStatus

    /** Like the real one, refuses to hand out a client unless the SDK status is SDK_AVAILABLE. */
    @Implementation
    public fun getOrCreate(context: Context, providerPackageName: String): HealthConnectClient {
        val status = InMemoryHealthConnect.sdkStatus
        check(status == HealthConnectClient.SDK_AVAILABLE) {
            "Health Connect is not available (SDK status $status)"
        }
        return InMemoryHealthConnect
    }
}
