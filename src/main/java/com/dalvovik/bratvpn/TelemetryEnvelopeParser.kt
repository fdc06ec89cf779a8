/*
 * Turns a publishTelemetry argument into a publication. The map must hold exactly "json", or
 * exactly "json" and "generationAuthority", and every other shape throws IllegalArgumentException.
 * The JSON text is run through TelemetryValidator before the publication is built.
 */
package com.dalvovik.bratvpn

import app.tunnel.DeviceLabTelemetryPublication
import app.tunnel.TelemetryValidator

internal object TelemetryEnvelopeParser {
    private val JSON_KEYS = setOf("json")
    private val ENVELOPE_KEYS = setOf("json", "generationAuthority")

    fun parseEnvelope(argument: Any?): DeviceLabTelemetryPublication {
        val envelope = argument as? Map<*, *> ?: throw IllegalArgumentException(
            "publishTelemetry requires an exact envelope",
        )
        require(envelope.keys == JSON_KEYS || envelope.keys == ENVELOPE_KEYS) {
            "publishTelemetry requires an exact envelope"
        }
        val json =
            envelope["json"] as? String
                ?: throw IllegalArgumentException("publishTelemetry requires JSON")
        return DeviceLabTelemetryPublication(
            generationAuthority =
                if (envelope.containsKey("generationAuthority")) {
                    GenerationAuthority.fromValue(envelope["generationAuthority"])
                        ?: throw IllegalArgumentException("publishTelemetry authority is invalid")
                } else {
                    null
                },
            validatedTelemetry = TelemetryValidator.validateTelemetry(json),
        )
    }
}
