/*
 * Turns an untyped value into a DeviceLabCredentialInboxConfiguration, rejecting anything that is
 * not a map with exactly the four expected keys holding the right types. Every rejection throws
 * IllegalArgumentException with the same message, so callers cannot tell which rule failed.
 * Cross-field checks then tie the inbox flag to the enabled flag and the campaign id to
 * CampaignIdPolicy.
 */
package app.tunnel

import com.dalvovik.bratvpn.CampaignIdPolicy

/** Parses and validates a device-lab credential inbox configuration map. */
object DeviceLabConfigParser {
    private val requiredKeys = setOf(
        "enabled",
        "credentialInboxEnabled",
        "campaignId",
        "environment",
    )

    fun parse(raw: Any?): DeviceLabCredentialInboxConfiguration {
        val map = raw as? Map<*, *>
            ?: throw IllegalArgumentException("invalid configuration")
        // Set equality on the keys means a missing key or any extra key, even one mapped to null,
        // fails here.
        if (map.keys != requiredKeys) {
            throw IllegalArgumentException("invalid configuration")
        }
        val enabled = map["enabled"] as? Boolean
            ?: throw IllegalArgumentException("invalid configuration")
        val credentialInboxEnabled = map["credentialInboxEnabled"] as? Boolean
            ?: throw IllegalArgumentException("invalid configuration")
        val campaignId = map["campaignId"] as? String
            ?: throw IllegalArgumentException("invalid configuration")
        val environment = map["environment"] as? String
            ?: throw IllegalArgumentException("invalid configuration")

        if (environment != "production" && environment != "staging") {
            throw IllegalArgumentException("invalid configuration")
        }
        // The inbox may only be on while the whole feature is on.
        if (credentialInboxEnabled && !enabled) {
            throw IllegalArgumentException("invalid configuration")
        }
        // When enabled, a valid campaign is always required; when disabled, an empty id passes
        // without a policy check, but any non-empty id must still satisfy CampaignIdPolicy.
        val requiresValidCampaign = if (enabled) {
            true
        } else {
            campaignId.isNotEmpty()
        }
        if (requiresValidCampaign &&
            !CampaignIdPolicy.isValid(campaignId)
        ) {
            throw IllegalArgumentException("invalid configuration")
        }

        return DeviceLabCredentialInboxConfiguration(
            enabled = enabled,
            credentialInboxEnabled = credentialInboxEnabled,
            campaignId = campaignId,
            environment = environment,
        )
    }
}
