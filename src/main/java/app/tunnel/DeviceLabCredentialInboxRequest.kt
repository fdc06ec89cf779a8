/*
 * Holds the campaign, environment, action and action generation that identify one credential inbox
 * request.
 */
package app.tunnel

data class DeviceLabCredentialInboxRequest(
    val campaignId: String,
    val environment: String,
    val actionId: String,
    val actionGeneration: Long
)
