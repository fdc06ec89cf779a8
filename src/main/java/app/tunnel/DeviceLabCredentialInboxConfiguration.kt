/*
 * Plain value holder for the fields that DeviceLabConfigParser.parse checks.
 */
package app.tunnel

data class DeviceLabCredentialInboxConfiguration(
    val enabled: Boolean,
    val credentialInboxEnabled: Boolean,
    val campaignId: String,
    val environment: String,
)
