/*
 * Pairs a validated telemetry string with an optional GenerationAuthority in one immutable value.
 */
package app.tunnel

import com.dalvovik.bratvpn.GenerationAuthority

internal data class DeviceLabTelemetryPublication(
    val validatedTelemetry: String,
    val generationAuthority: GenerationAuthority?,
)
