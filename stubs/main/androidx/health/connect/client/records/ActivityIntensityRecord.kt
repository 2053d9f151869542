/*
 * Stand-in for Health Connect's ActivityIntensityRecord, which first ships in connect-client
 * 1.2.0-alpha06; the served client (1.1.0) lacks it. A plain interval record: start and end time,
 * intensity type and metadata. Not packaged into the library's jar.
 */
package androidx.health.connect.client.records

import androidx.health.connect.client.records.metadata.Metadata
import java.time.Instant
import java.time.ZoneOffset

public class ActivityIntensityRecord(
    public val startTime: Instant,
    public val startZoneOffset: ZoneOffset?,
    public val endTime: Instant,
    public val endZoneOffset: ZoneOffset?,
    public val activityIntensityType: Int,
    override val metadata: Metadata,
) : Record
